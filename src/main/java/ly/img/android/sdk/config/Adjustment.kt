package ly.img.android.sdk.config

import il.c_2

import ll.a_2
import ll.d_2

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.model.state.UiConfigAdjustment

/**
 * Adjustment
 * This Class can be used to rewrite the [UiConfigAdjustment] list with an own list of [AdjustmentTool]
 * and at the same time can add or remove the Reset button item
 */
class Adjustment {

  /**
   * List of [AdjustmentTool] item the order of them is kept to the new UiConfigAdjustment list
   */
  var items: Array<AdjustmentTool>? = null
  /**
   * when set to false the Reset button item is left out or removed
   */
  var showResetButton: Boolean? = null

  /**
   * Apply the given options on the [UiConfigAdjustment] in the [SettingsList]
   */
  fun applyOn(settingsList: SettingsList) {
    // If these UI classes cannot be loaded at runtime, the whole call does nothing.
    try {
      // Q() is edited in place.
      val optionList = (settingsList.getSettingsModel(UiConfigAdjustment::class.java) as UiConfigAdjustment).Q()
      // With items set, the list is rebuilt: the reset item comes first unless showResetButton is
      // exactly false (null counts as shown), then the tools follow in array order. Duplicate
      // tools are added twice.
      items?.let { items ->
        optionList.clear()
        // 14 is the id of the Reset button item
        if (showResetButton != false) optionList.add(
          ly.img.android.pesdk.ui.panels.item.d_2(14, d_2.h, ImageSource.create(c_2.C))
        )
        for (item in items) {
          optionList.add(
            when (item) {
              // Tool ids are 3–13 and 15; 14 belongs to the reset item.
              AdjustmentTool.BRIGHTNESS -> ly.img.android.pesdk.ui.panels.item.d_2(7, d_2.b, ImageSource.create(a_2.b))
              AdjustmentTool.CONTRAST -> ly.img.android.pesdk.ui.panels.item.d_2(5, d_2.d, ImageSource.create(a_2.d))
              AdjustmentTool.SATURATION -> ly.img.android.pesdk.ui.panels.item.d_2(6, d_2.i, ImageSource.create(a_2.h))
              AdjustmentTool.GAMMA -> ly.img.android.pesdk.ui.panels.item.d_2(3, d_2.f, ImageSource.create(a_2.f))
              AdjustmentTool.EXPOSURE -> ly.img.android.pesdk.ui.panels.item.d_2(10, d_2.e, ImageSource.create(a_2.e))
              AdjustmentTool.CLARITY -> ly.img.android.pesdk.ui.panels.item.d_2(4, d_2.c, ImageSource.create(a_2.c))
              AdjustmentTool.TEMPERATURE -> ly.img.android.pesdk.ui.panels.item.d_2(8, d_2.l, ImageSource.create(a_2.k))
              AdjustmentTool.SHADOWS -> ly.img.android.pesdk.ui.panels.item.d_2(11, d_2.j, ImageSource.create(a_2.i))
              AdjustmentTool.WHITES -> ly.img.android.pesdk.ui.panels.item.d_2(13, d_2.m, ImageSource.create(a_2.l))
              AdjustmentTool.BLACKS -> ly.img.android.pesdk.ui.panels.item.d_2(12, d_2.a, ImageSource.create(a_2.a))
              AdjustmentTool.HIGHLIGHTS -> ly.img.android.pesdk.ui.panels.item.d_2(9, d_2.g, ImageSource.create(a_2.g))
              AdjustmentTool.SHARPNESS -> ly.img.android.pesdk.ui.panels.item.d_2(15, d_2.k, ImageSource.create(a_2.j))
            }
          )
        }
      } ?: run {
        // Without items the existing list is kept, and reset is only removed, never added.
        if (showResetButton == false) optionList.removeAll { it.c() == 14 }
      }
    } catch (ignore: NoClassDefFoundError) {
    }
  }
}
