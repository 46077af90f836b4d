/*
 * Copies an optional text-tool configuration onto the editor's UiConfigText settings model and the
 * global emoji switch. A null field leaves the matching settings untouched, while a set array
 * replaces the matching list. applyOn first gathers the font packs so that configured font ids can
 * be resolved against them before the font list is built.
 */
package ly.img.android.sdk.config

import android.graphics.Paint
import android.util.Log

import datasource.DataSourceIdItemList

import fontpack.FontPacks

import additionalfontpack.AdditionalFontPacks

import resources.ColorIds
import resources.IconRes

import ly.img.android.pesdk.backend.layer.EmojiConfig
import ly.img.android.pesdk.backend.model.config.ColorValue
import ly.img.android.pesdk.backend.model.config.FontSource
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.panels.item.AlignmentItem
import ly.img.android.pesdk.ui.panels.item.CanvasItem
import ly.img.android.pesdk.ui.panels.item.ColorOptionItem
import ly.img.android.pesdk.ui.panels.item.ColorPickerItem
import ly.img.android.pesdk.ui.panels.item.FontItem
import ly.img.android.pesdk.ui.panels.item.HeaderItem
import ly.img.android.pesdk.ui.panels.item.IconActionItem
import ly.img.android.pesdk.ui.panels.item.ItemGroups
import ly.img.android.pesdk.ui.panels.item.ToolItem

class Text {
    /**
     *
     * What ui elements should be available.
     *
     * Possible values: alignment, backgroundcolor, color, font, duration.
     */
    var actions: Array<TextAction>? = null

    /**
     *
     * What canvas actions should be available.
     *
     * Possible values: add, delete, bringtofront, undo, redo.
     */
    var canvasActions: Array<StickerCanvasAction>? = null

    /**
     *
     * A list of fonts that should appear in the font selection.
     */
    var fonts: Array<FontElement>? = null

    /**
     *
     * The default text style color.
     */
    var defaultTextColor: Color? = null

    /**
     *
     * the text style color choices, with a possibility to add a name for a color.
     */
    var textColors: Array<ColorPalette>? = null

    /**
     *
     * the background color choices, with a possibility to add a name for a color.
     */
    var backgroundColors: Array<ColorPalette>? = null

    /**
     *
     * Whether emojis can be used in texts.
     */
    var allowEmojis: Boolean = false

    /**
     * A NoClassDefFoundError anywhere in the body ends the call quietly, so later steps are
     * skipped and earlier ones stay applied. A RuntimeException for a missing font id or color
     * value is not caught, and it leaves the list being filled half done.
     */
    @Suppress("NAME_SHADOWING")
    fun applyOn(settingsList: SettingsList) {
        // Modules that are missing at runtime are skipped.
        try {
            // Collects items from both font packs. A pack whose classes are absent is left out, so
            // the list may be empty, and every font lookup below then falls to the URI branch.
            val fontPackItemList = DataSourceIdItemList()
            try {
                fontPackItemList += FontPacks.getFontPack()
            } catch (e: NoClassDefFoundError) {
            }
            try {
                fontPackItemList += AdditionalFontPacks.getFontPack()
            } catch (e: NoClassDefFoundError) {
            }

            val assetConfig = settingsList.getAssetConfig()
            val config = settingsList.getSettingsModel(UiConfigText::class.java) as UiConfigText
            // A null array keeps the existing action items, and an empty array clears them and
            // leaves none. Items follow the array's order, and a repeated action adds a repeated
            // item.
            actions?.let { actions ->
                val list = config.actionItems
                list.clear()

                actions.forEach {
                    list.add(
                        when (it) {
                            TextAction.ALIGNMENT -> AlignmentItem(5, Paint.Align.CENTER)
                            TextAction.BACKGROUNDCOLOR -> ColorPickerItem(4, 0)
                            TextAction.COLOR -> ColorPickerItem(3, 0)
                            TextAction.FONT -> ToolItem(2)
                            TextAction.DURATION -> ToolItem(13)
                        }
                    )
                }
            }
            // Here the order is fixed by the three groups, not by the array. takeIf gives null for
            // any action that is not listed, and listing an action twice still yields one item.
            canvasActions?.let { canvasActions ->
                ItemGroups.set(
                    itemList = config.canvasItems,
                    groups = listOf(
                        listOf(
                            CanvasItem(0).takeIf { canvasActions.contains(StickerCanvasAction.ADD) },
                            CanvasItem(9).takeIf { canvasActions.contains(StickerCanvasAction.DELETE) }
                        ),
                        listOf(
                            CanvasItem(8).takeIf { canvasActions.contains(StickerCanvasAction.BRINGTOFRONT) }
                        ),
                        listOf(
                            IconActionItem(11, IconRes.UNDO, false).takeIf { canvasActions.contains(StickerCanvasAction.UNDO) },
                            IconActionItem(12, IconRes.REDO, false).takeIf { canvasActions.contains(StickerCanvasAction.REDO) }
                        )
                    )
                )
            }

            // An empty array leaves the font list empty. A null array is handled by the run block,
            // which installs the default pack instead.
            fonts?.let { fonts ->
                config.fontItems.clear()
                fonts.forEach { pesdkFont ->
                    val identifier = pesdkFont.identifier ?: throw RuntimeException("Font identifier needs to be not null")

                    val name: String?

                    val fontDataSource = fontPackItemList.findById(identifier) as FontItem?

                    val fontSourceItem: FontItem? = if (fontDataSource != null) {
                        // A font found in a pack is reused as it is, and a configured name
                        // overwrites the name on that pack item.
                        name = pesdkFont.name
                        if (name != null) fontDataSource.name = name

                        fontDataSource
                    } else {
                        name = pesdkFont.name
                        val fontUri = pesdkFont.fontURI?.uri

                        // A font that is in no pack needs a URI. It is registered as a font source
                        // and wrapped in a new item under the same id. For example, id "custom"
                        // with a URI becomes FontItem("custom", name), and without a URI nothing
                        // is added.
                        if (fontUri != null) {
                            assetConfig.addFontSource(true, FontSource(identifier, fontUri))
                            FontItem(identifier, name)
                        } else null
                    }

                    if (fontSourceItem != null) {
                        config.fontItems.add(fontSourceItem)
                    } else {
                        // An unresolved id is only logged, and the loop goes on with the next
                        // font.
                        Log.e("ConfigLoader", "Cant find font with id $identifier")
                    }
                }
            } ?: run {
                // This runs only when fonts is null, because the let block returns Unit otherwise.
                // If FontPacks is absent here, the outer catch skips the colors and the emoji
                // switch.
                config.setFontPack(FontPacks.getFontPack())
            }
            defaultTextColor?.let { color -> config.defaultTextColor = color.value }

            textColors?.let { pesdkColors ->
                config.textColorItems.clear()
                // A header item always comes first, followed by one option per palette entry in
                // order. An entry without a color value throws after the list was already cleared.
                config.textColorItems.add(HeaderItem(ColorIds.NONE))
                pesdkColors.forEach {
                    val label = it.name
                    val value = it.color?.value ?: throw RuntimeException("Text color value is not defined")
                    config.textColorItems.add(ColorOptionItem(label, ColorValue(value)))
                }
            }
            // The same rules as for the text colors apply to the background list.
            backgroundColors?.let { pesdkColors ->
                config.backgroundColorItems.clear()
                config.backgroundColorItems.add(HeaderItem(ColorIds.NONE))
                pesdkColors.forEach {
                    val label = it.name
                    val value = it.color?.value ?: throw RuntimeException("Text background color value is not defined")
                    config.backgroundColorItems.add(ColorOptionItem(label, ColorValue(value)))
                }
            }

            // This is set on every pass that gets this far, so leaving allowEmojis unset turns
            // emojis off globally.
            EmojiConfig.enabled = allowEmojis
        } catch (e: NoClassDefFoundError) {
        }
    }

}
