package ly.img.android.sdk.config

import android.util.Log

import fm.DataSourceIdItemList

import il.c_2
import il.f_2

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.panels.item.d0_2
import ly.img.android.pesdk.ui.panels.item.e_2
import ly.img.android.pesdk.ui.panels.item.f0_2
import ly.img.android.pesdk.ui.panels.item.u0_2

import zi.d_2

/**
 * AudioClass
 *
 * This class can be used to modify the settings ([UiConfigAudio]) in the ui.
 */
class AudioClass {

  /**
   * List of all [CanvasAction] what should be listed in the tool panel
   */
  var canvasActions: Array<CanvasAction>? = null

  /**
   * List of all [AudioClipCategory] and their [AudioClip]s
   */
  var categories: Array<AudioClipCategory>? = null

  /**
   * Call this to apply the reference changes on the [UiConfigAudio]
   */
  fun applyOn(settingsList: SettingsList) {
    // If these UI classes cannot be loaded at runtime, the whole call does nothing.
    try {
      // Any value other than VESDK leaves the audio config untouched.
      if (settingsList.e() !== d_2.VESDK) return
      val audio = settingsList.getSettingsModel(UiConfigAudio::class.java) as UiConfigAudio
      // An empty array yields empty groups; the third group is always empty.
      canvasActions?.let { actions ->
        f0_2.b(
          optionList = audio.a0(),
          groups = listOf(
            listOfNotNull(
              d0_2(1, f_2.J, ImageSource.create(c_2.f)).takeIf { actions.contains(CanvasAction.DELETE) }
            ),
            listOfNotNull(
              u0_2(0, f_2.J, ImageSource.create(c_2.z)).takeIf { actions.contains(CanvasAction.PLAY_PAUSE) }
            ),
            emptyList()
          )
        )
      }
      // Both lists start empty and are never filled in this method.
      val items = DataSourceIdItemList()
      val list = DataSourceIdItemList()
      categories?.let { categories ->
        val settings = settingsList.a()
        val categoryList = audio.Y()

        // Cleared before the loop, so the old categories are gone even if every new one is
        // skipped.
        categoryList.clear();
        for (clipCategoryConfig in categories) {
          // Only NoClassDefFoundError is caught, so this exception reaches the caller after the
          // category list has already been cleared and partly refilled.
          val category = clipCategoryConfig.getIdentifier() ?: throw RuntimeException("Filter category must have an id")

          val categoryItem = items.m0(category, true)
          if (categoryItem != null) {
            categoryList.g0(categoryItem)
            continue
          }

          val tempItems = clipCategoryConfig.getItems()
          // Categories without items are logged and skipped.
          if (tempItems == null) {
            Log.i("ConfigLoader", "Does not found filter category with id $category")
            continue
          }

          val clipItems = ArrayList<ly.img.android.pesdk.ui.panels.item.f_2>(tempItems.size)
          for (e in tempItems) {
            var item = list.n0(e.getIdentifier()) as ly.img.android.pesdk.ui.panels.item.f_2?
            if (item == null) {
              // The native asset goes to settings.Y before its item is used.
              settings.Y(true, e.getNativeAsset())
              item = e.getNativeItem()
            }
            clipItems.add(item)
          }
          val uri = clipCategoryConfig.getThumbnailURI()?.uri
          // Without a thumbnail, the image-less e_2 constructor is used.
          val asset = if (uri != null) ImageSource.create(uri) else null
          val categoryName = clipCategoryConfig.getName() ?: ""
          val clipCategory =
            if (asset != null) e_2(category, categoryName, asset, clipItems)
            else e_2(category, categoryName, clipItems)
          categoryList.g0(clipCategory)
        }
      }
    } catch (ignore: NoClassDefFoundError) {
    }
  }
}
