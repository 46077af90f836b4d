/*
 * Holds the sticker tool's UI settings: a list of sticker categories, an option list, a
 * quick-option list and a palette of sticker colors, each declared through the ImglySettings d_2
 * delegate with its default contents. D() runs the base step and then prunes the option list based
 * on e(). addPersonalSticker, findCategory and replaceStickerLists all work on the category list
 * read through stickerLists, so an edit made by one is seen by the others. The CREATOR rebuilds an
 * instance from a Parcel through the parcel constructor.
 */
package ly.img.android.pesdk.ui.model.state

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable

import il.f_2

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.b_2
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.a0_2
import ly.img.android.pesdk.ui.panels.item.c0_2
import ly.img.android.pesdk.ui.panels.item.e0_2
import ly.img.android.pesdk.ui.panels.item.g0_2
import ly.img.android.pesdk.ui.panels.item.h0_2
import ly.img.android.pesdk.ui.panels.item.i0_2
import ly.img.android.pesdk.ui.panels.item.j_2
import ly.img.android.pesdk.ui.panels.item.u0_2
import ly.img.android.pesdk.ui.panels.item.x_2
import ly.img.android.pesdk.ui.panels.item.y_2
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

open class UiConfigSticker @JvmOverloads constructor(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * The category list stays private and is read only through the stickerLists getter, which the
   * category methods below all use.
   */
  private val stickerListsValue: DataSourceIdItemList by ImglySettings.d_2(
    DataSourceIdItemList(),
    DataSourceIdItemList::class.java,
    RevertStrategy.PRIMITIVE,
    true,
    arrayOf<String>(),
    null, null, null, null, null
  )

  /**
   * The order of the add calls sets the order of the entries, and D() may later drop some of them.
   */
  val optionList: DataSourceArrayList<a0_2> by ImglySettings.d_2(
    DataSourceArrayList<a0_2>().apply {
      add(i0_2(16))
      add(i0_2(14))
      add(i0_2(13))
      add(ly.img.android.pesdk.ui.panels.item.c_2(15, am.d_2.k,
        il.c_2.l))
      add(h0_2(2, 0))
      add(h0_2(1, 0))
      add(i0_2(12))
      add(i0_2(10))
      add(i0_2(11))
    },
    DataSourceArrayList::class.java,
    RevertStrategy.PRIMITIVE,
    true,
    arrayOf<String>(),
    null, null, null, null, null
  )

  /**
   * e0_2(1) is added twice, so the list holds two entries built the same way.
   */
  val quickOptionList: DataSourceArrayList<a0_2> by ImglySettings.d_2(
    DataSourceArrayList<a0_2>().apply {
      add(ly.img.android.pesdk.ui.panels.item.d0_2(
        0, am.d_2.a,
        ImageSource.create(il.c_2.a)))
      add(ly.img.android.pesdk.ui.panels.item.d0_2(
        7, am.d_2.f,
        ImageSource.create(il.c_2.f)))
      add(e0_2(1))
      add(ly.img.android.pesdk.ui.panels.item.d0_2(
        3, am.d_2.h,
        ImageSource.create(il.c_2.h)))
      add(u0_2(
        6, am.d_2.c,
        ImageSource.create(il.c_2.F)))
      add(e0_2(1))
      add(x_2(9, il.c_2.T, false))
      add(x_2(8, il.c_2.A, false))
    },
    DataSourceArrayList::class.java,
    RevertStrategy.PRIMITIVE,
    true,
    arrayOf<String>(),
    null, null, null, null, null
  )

  val stickerColorList: DataSourceArrayList<j_2> by ImglySettings.d_2(
    DataSourceArrayList<j_2>().apply {
      add(ly.img.android.pesdk.ui.panels.item.k_2(f_2.o))
      add(j_2(f_2.r, b_2(Color.TRANSPARENT)))
      add(j_2(f_2.s, b_2(Color.WHITE)))
      // Hex literals above Int.MAX_VALUE are Long in Kotlin, so toInt() is needed; it keeps the
      // low 32 bits as the color int.
      add(j_2(f_2.h, b_2(0xFF7D7D7D.toInt())))
      add(j_2(f_2.e, b_2(Color.BLACK)))
      add(j_2(f_2.j, b_2(0xFF66CCFF.toInt())))
      add(j_2(f_2.f, b_2(0xFF6686FF.toInt())))
      add(j_2(f_2.p, b_2(0xFF8666FF.toInt())))
      add(j_2(f_2.m, b_2(0xFFBD67E3.toInt())))
      add(j_2(f_2.n, b_2(0xFFFF65CB.toInt())))
      add(j_2(f_2.q, b_2(0xFFE75050.toInt())))
      add(j_2(f_2.l, b_2(0xFFF28855.toInt())))
      add(j_2(f_2.g, b_2(0xFFFECC66.toInt())))
      add(j_2(f_2.t, b_2(0xFFFFF763.toInt())))
      add(j_2(f_2.k, b_2(0xFFCBFF65.toInt())))
      add(j_2(f_2.i, b_2(0xFF9CEF96.toInt())))
      add(j_2(f_2.d, b_2(0xFF54FFEA.toInt())))
    },
    DataSourceArrayList::class.java,
    RevertStrategy.PRIMITIVE,
    true,
    arrayOf<String>(),
    null, null, null, null, null
  )

  val stickerLists: DataSourceIdItemList
    get() {
      return stickerListsValue
    }

  /**
   * removeAll drops every entry whose c() is 16, including duplicates, and leaves the list
   * unchanged when there is none.
   */
  override fun D() {
    super.D()
    // The option with id 16 is only kept for the VESDK product.
    if (e() != zi.d_2.VESDK) {
      optionList.removeAll { it.c() == 16 }
    }
  }

  /**
   * Rebuilds the personal category with one more sticker and puts it back into the category list,
   * either over its old slot or as a new category.
   */
  fun addPersonalSticker(imageStickerItem: y_2) {
    val personalItemList = findCategory(
      "imgly_sticker_category_personal") as? g0_2
    // Copying into a new ArrayList means the items of the existing category object are not changed
    // in place.
    val list = if (personalItemList == null) ArrayList<y_2>(1) else
      ArrayList(personalItemList.f())
    list.add(imageStickerItem)
    var position = -1

    // Slot of the existing personal category, or of the first regular category if there is none yet.
    for ((i, stickerCategory) in stickerLists.withIndex()) {
      if (stickerCategory !is c0_2 && (stickerCategory.d() ==
          "imgly_sticker_category_personal" || personalItemList == null)) {
        position = i
        break
      }
    }

    // The category's thumbnail always comes from the sticker just added.
    val categoryItem = g0_2(
      "imgly_sticker_category_personal",
      am.d_2.o, imageStickerItem.getThumbnailSource(), list)
    // If no personal category existed, e0 is used at the found slot, t0 if one did; when the loop
    // found no slot, g0 is used instead.
    if (position > -1) {
      if (personalItemList == null) {
        stickerLists.e0(position,
          categoryItem)
      } else {
        stickerLists.t0(position,
          categoryItem)
      }
    } else {
      stickerLists.g0(categoryItem)
    }
  }

  /**
   * Any category that is not a g0_2 is treated as missing by addPersonalSticker's cast.
   */
  fun findCategory(categoryId: String?): ly.img.android.pesdk.ui.panels.item.a_2? {
    return stickerLists.n0(categoryId)
  }

  fun replaceStickerLists(stickerLists: List<ly.img.android.pesdk.ui.panels.item.a_2>) {
    this.stickerLists.c0(stickerLists)
  }

  public override fun clone(): Any {
    return super.clone()
  }

  companion object {

    @JvmField
    val CREATOR : Parcelable.Creator<UiConfigSticker> = object : Parcelable.Creator<UiConfigSticker> {
      // Passes the Parcel to the constructor, so the base class reads the stored values.
      override fun createFromParcel(source: Parcel): UiConfigSticker? = UiConfigSticker(source)
      override fun newArray(size: Int): Array<UiConfigSticker?> = arrayOfNulls(size)
    }
  }

}
