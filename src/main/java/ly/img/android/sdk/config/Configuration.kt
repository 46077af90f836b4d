/*
 * Turns a loosely filled configuration object into editor settings. applyOn reads each nullable
 * field and, where one is set, writes it either into a settings model fetched from the given
 * SettingsList or into class-level values on r_2, p_2 and q. Top-level options are handled inline.
 * Each nested option object receives the same SettingsList through its own applyOn, in a fixed
 * order that lets earlier steps prepare values for later ones, as forceCrop does for transform.
 * Each inline write sits in a try block that swallows NoClassDefFoundError, so a class missing at
 * runtime drops only that step and the rest still runs. The nested applyOn calls are not wrapped
 * here.
 */
package ly.img.android.sdk.config

import android.util.Log

import adjustment.AdjustmentStrings
import audio.AudioStrings
import brush.BrushStrings
import common.Drawables
import common.Strings
import composition.CompositionStrings
import feature.Feature
import feature.Product
import filter.FilterStrings
import focus.FocusStrings
import frame.FrameStrings
import overlay.OverlayStrings
import sticker.StickerStrings
import text.TextStrings
import textdesign.TextDesignStrings
import transform.TransformStrings
import trim.TrimStrings

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.p_2
import ly.img.android.pesdk.backend.layer.q
import ly.img.android.pesdk.backend.layer.r_2
import ly.img.android.pesdk.backend.model.state.CanvasSettings
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.ui.model.state.UiConfigAspect
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.panels.item.f0_2
import ly.img.android.pesdk.ui.panels.item.u0_2
import ly.img.android.pesdk.ui.panels.item.w0_2
import ly.img.android.pesdk.ui.panels.item.x_2

/**
 * This class represent the [Configuration] that must be set in order to configure the PhotoEditorSDK.
 */
class Configuration {

    /**
     * A null field means the option was not given, and its step leaves the editor's setting
     * untouched. forceCrop acts only on true, and singleToolUse and enableZoom act only on false,
     * so for these three the other non-null value behaves like null.
     */
    var forceCrop: Boolean? = null
    var tools: Array<Tool>? = null
    var theme: String? = null
    var adjustment: Adjustment? = null
    /**
     * filter, frame, sticker, overlay and text start with default instances, so their applyOn runs
     * even when the caller sets nothing; only an explicit null skips them.
     */
    var filter: FilterClass? = FilterClass()
    var focus: Focus? = null
    var frame: FrameClass? = FrameClass()
    var sticker: StickerClass? = StickerClass()
    var overlay: OverlayClass? = OverlayClass()
    var audio: AudioClass? = null
    var snapping: Snapping? = null
    var text: Text? = Text()
    var textdesign: Textdesign? = null
    var trim: TrimClass? = null
    var export: Export? = null
    var brush: Brush? = null
    var composition: CompositionClass? = null
    var transform: Transform? = null
    var watermark: WatermarkClass? = null
    var custom: Custom? = null
    var singleToolUse: Boolean? = null
    var enableZoom: Boolean? = null
    var moveSpritesWithoutSelection: Boolean? = null
    var autoSelectSprites: Boolean? = null
    var mainCanvasActions: Array<MainCanvasAction>? = null


    /**
     * This function applies the [Configuration] settings on to the [SettingsList].
     *
     * @param settingsList The SettingsList used for this Editor.
     */
    fun applyOn(settingsList: SettingsList) {
        // Tools
        tools?.let { tools ->
            try {
                // A given tools array replaces the existing tool list outright, and the list is
                // refilled in the order of tools: for example, [TEXT, FILTER] puts text before
                // filter.
                val mainMenuSetting = settingsList.getSettingsModel(UiConfigMainMenu::class.java)
                val toolItemList = mainMenuSetting.e0()

                // Clearing happens before any item is built, so an empty tools array leaves an
                // empty list. If a NoClassDefFoundError is caught partway through, the list keeps
                // only the items added before it.
                toolItemList.clear()
                for (tool in tools) {
                    // Each branch builds an item from an id string, a title and an icon. takeIf
                    // turns the item into null when isFeatureEnabled reports the feature off for
                    // this settingsList.
                    val toolItem = when (tool) {
                        Tool.ADJUSTMENT -> w0_2(
                            "imgly_tool_adjustment",
                            AdjustmentStrings.tool_title,
                            ImageSource.create(Drawables.adjustment_tool_icon)
                        ).takeIf { isFeatureEnabled(settingsList, Feature.ADJUSTMENTS) }
                        Tool.FILTER -> w0_2(
                            "imgly_tool_filter",
                            FilterStrings.tool_title,
                            ImageSource.create(Drawables.filter_tool_icon)
                        ).takeIf { isFeatureEnabled(settingsList, Feature.FILTER) }
                        Tool.FOCUS -> w0_2(
                            "imgly_tool_focus",
                            FocusStrings.tool_title,
                            ImageSource.create(Drawables.focus_tool_icon)
                        ).takeIf { isFeatureEnabled(settingsList, Feature.FOCUS) }
                        Tool.FRAME -> w0_2(
                            "imgly_tool_frame",
                            FrameStrings.tool_title,
                            ImageSource.create(Drawables.frame_tool_icon)
                        ).takeIf { isFeatureEnabled(settingsList, Feature.FRAME) }
                        Tool.OVERLAY -> w0_2(
                            "imgly_tool_overlay",
                            OverlayStrings.tool_title,
                            ImageSource.create(Drawables.overlay_tool_icon)
                        ).takeIf { isFeatureEnabled(settingsList, Feature.OVERLAY) }
                        Tool.STICKER -> w0_2(
                            "imgly_tool_sticker_selection",
                            StickerStrings.tool_title,
                            ImageSource.create(Drawables.sticker_tool_icon)
                        ).takeIf { isFeatureEnabled(settingsList, Feature.STICKER) }
                        Tool.AUDIO -> w0_2(
                            "imgly_tool_audio_overlay_options",
                            AudioStrings.tool_title,
                            ImageSource.create(Drawables.audio_tool_icon)
                        ).takeIf { isFeatureEnabled(settingsList, Feature.AUDIO) }
                        Tool.TEXT -> w0_2(
                            "imgly_tool_text",
                            TextStrings.tool_title,
                            ImageSource.create(Drawables.text_tool_icon)
                        ).takeIf { isFeatureEnabled(settingsList, Feature.TEXT) }
                        Tool.TEXTDESIGN -> w0_2(
                            "imgly_tool_text_design",
                            TextDesignStrings.tool_title,
                            ImageSource.create(Drawables.text_design_tool_icon)
                        ).takeIf { isFeatureEnabled(settingsList, Feature.TEXT_DESIGN) }
                        Tool.BRUSH -> w0_2(
                            "imgly_tool_brush",
                            BrushStrings.tool_title,
                            ImageSource.create(Drawables.brush_tool_icon)
                        ).takeIf { isFeatureEnabled(settingsList, Feature.BRUSH) }
                        Tool.TRANSFORM -> w0_2(
                            "imgly_tool_transform",
                            TransformStrings.tool_title,
                            ImageSource.create(Drawables.transform_tool_icon)
                        ).takeIf { isFeatureEnabled(settingsList, Feature.TRANSFORM) }
                        Tool.TRIM -> w0_2(
                            "imgly_tool_trim",
                            TrimStrings.tool_title,
                            ImageSource.create(Drawables.trim_tool_icon)
                        ).takeIf { isFeatureEnabled(settingsList, Feature.TRIM) }
                        Tool.COMPOSITION -> w0_2(
                            "imgly_tool_composition",
                            CompositionStrings.tool_title,
                            ImageSource.create(Drawables.composition_tool_icon)
                        ).takeIf { isFeatureEnabled(settingsList, Feature.COMPOSITION) }
                    }
                    // Items for disabled features are skipped. A tool listed twice is added twice,
                    // since nothing here removes duplicates.
                    if (toolItem != null) {
                        toolItemList.g0(toolItem)
                    }
                }
            } catch (e: NoClassDefFoundError) {
            }
        }

        if (forceCrop == true) {
            try {
                // Forcing crop passes SHOW_TOOL_ALWAYS to the aspect settings model.
                val aspectSetting = settingsList.getSettingsModel(UiConfigAspect::class.java)
                aspectSetting.R(UiConfigAspect.c_2.SHOW_TOOL_ALWAYS)
                // This default must be set before transform?.applyOn runs below, so that the
                // nested transform step sees allowFreeCrop = false. An explicit true or false from
                // the caller is kept, and nothing is set when transform itself is null.
                if (transform?.allowFreeCrop == null) {
                    transform?.allowFreeCrop = false
                }
            } catch (e: NoClassDefFoundError) {
            }
        }

        autoSelectSprites?.let { autoSelect ->
            try {
                // Both sprite flags go into the same CanvasSettings model, each only when its own
                // field is non-null, so setting one leaves the other as it was.
                val state = settingsList.getSettingsModel(CanvasSettings::class.java)
                state.a0(autoSelect)
            } catch (e: NoClassDefFoundError) {
            }
        }

        moveSpritesWithoutSelection?.let { moveWithoutSelection ->
            try {
                val state = settingsList.getSettingsModel(CanvasSettings::class.java)
                state.b0(moveWithoutSelection)
            } catch (e: NoClassDefFoundError) {
            }
        }

        // --------------------  applyOn Nested Tools ---------------------
        transform?.applyOn(settingsList)
        // adjustment and brush apply after the tool list is rebuilt and after transform; each is
        // skipped when null.
        adjustment?.applyOn(settingsList)
        brush?.applyOn(settingsList)

        if (enableZoom == false) {
            try {
                // Clear flag bit 2 to turn zooming off
                val showStateFlags = EditorShowState.S
                // The check keeps xor acting as a clear. With S = 7 (binary 111), 7 and 2 is 2, so
                // S becomes 7 xor 2 = 5. With S = 5 the test fails and S stays 5, whereas an
                // unconditional xor would set the bit again. S is written on the EditorShowState
                // class, not on settingsList.
                if ((showStateFlags and 2) == 2) {
                    EditorShowState.S = showStateFlags xor 2
                }
            } catch (e: NoClassDefFoundError) {
            }
        }
        // Only an explicit false acts here, passing false to j0 on the main menu model; true and
        // null leave it unchanged.
        if (singleToolUse == false) {
            try {
                val mainMenuSetting = settingsList.getSettingsModel(UiConfigMainMenu::class.java)
                mainMenuSetting.j0(false)
            } catch (e: NoClassDefFoundError) {
            }
        }
        (export ?: Export()).applyOn(settingsList)
        // The line above always applies export settings, using a fresh Export() when the field is
        // null. filter, focus, frame, audio and composition follow, and each is skipped when null.
        filter?.applyOn(settingsList)
        focus?.applyOn(settingsList)
        frame?.applyOn(settingsList)
        audio?.applyOn(settingsList)
        composition?.applyOn(settingsList)

        // Actions go into three fixed groups regardless of their order in mainCanvasActions:
        // remove background then sound, then play/pause, then undo then redo. Because each action
        // is found with contains, a duplicated action still yields one item.
        mainCanvasActions?.let { actionList ->
            try {
                val mainMenuSetting = settingsList.getSettingsModel(UiConfigMainMenu::class.java)
                // The outer listOfNotNull never drops a group, since each inner list is non-null
                // even when empty. With only UNDO requested, for example, the groups are [], []
                // and [undo item].
                f0_2.s.b(
                    dataSourceList = mainMenuSetting.b0(),
                    groups = listOfNotNull(
                        listOfNotNull(
                            if (actionList.contains(MainCanvasAction.REMOVE_BACKGROUND))
                                u0_2(
                                    4,
                                    Strings.remove_background_title,
                                    ImageSource.create(Drawables.imgly_icon_bgremoval)
                                ) else null,
                            if (actionList.contains(MainCanvasAction.SOUND_ON_OFF))
                                u0_2(
                                    3,
                                    Strings.media_control_title,
                                    ImageSource.create(Drawables.imgly_icon_mute_unmute)
                                ) else null
                        ),
                        listOfNotNull(
                            if (actionList.contains(MainCanvasAction.PLAY_PAUSE))
                                u0_2(
                                    2,
                                    Strings.media_control_title,
                                    ImageSource.create(Drawables.imgly_icon_play_pause_option)
                                ) else null
                        ),
                        listOfNotNull(
                            if (actionList.contains(MainCanvasAction.UNDO)) x_2(
                                0,
                                Drawables.undo_icon,
                                false
                            ) else null,
                            if (actionList.contains(MainCanvasAction.REDO)) x_2(
                                1,
                                Drawables.redo_icon,
                                false
                            ) else null
                        )
                    )
                )
            } catch (e: NoClassDefFoundError) {
            }
        }

        // overlay applies after the canvas actions. Because it has a default instance, it runs
        // unless set to null.
        overlay?.applyOn(settingsList)

        // Snapping values go to class-level values on r_2, p_2 and q rather than to settingsList.
        // Each write has its own try, so one missing class does not stop the other two.
        snapping?.let { snapping ->
            snapping.rotation?.let { rotationSnapping ->
                if (rotationSnapping.enabled == false) {
                    // Disabling rotation snapping replaces the snap angles in all three places
                    // with one shared empty array. The rotation threshold is not touched on this
                    // path.
                    val noPoints = FloatArray(0)
                    try {
                        r_2.k0 = noPoints
                    } catch (e: NoClassDefFoundError) {
                    }
                    try {
                        p_2.SORTED_ROTATION_SNAP_POINTS = noPoints
                    } catch (e: NoClassDefFoundError) {
                    }
                    try {
                        q.g(noPoints)
                    } catch (e: NoClassDefFoundError) {
                    }
                } else {
                    // This branch runs when enabled is true or null. Only a given snapToAngles
                    // list replaces the angles: each entry is converted with toFloat and kept in
                    // the given order, so [0, 45, 90] becomes 0f, 45f, 90f. A null list keeps the
                    // current angles.
                    rotationSnapping.snapToAngles?.let { snapToAngle ->
                        val snapToFloatDegrees = FloatArray(snapToAngle.size) { i -> (snapToAngle[i]).toFloat() }

                        try {
                            r_2.k0 = snapToFloatDegrees
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            p_2.SORTED_ROTATION_SNAP_POINTS = snapToFloatDegrees
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            q.g(snapToFloatDegrees)
                        } catch (e: NoClassDefFoundError) {
                        }
                    }
                    // The rotation threshold goes into the same three values that the position
                    // threshold writes further down. When both are set, the position value is
                    // written later and remains: rotation 5 and position 10 leave 10f.
                    rotationSnapping.threshold?.let { rotationThreshold ->
                        val snappingThreshold = rotationThreshold.toFloat()
                        try {
                            r_2.b0 = snappingThreshold
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            p_2.SNAP_RANGE_IN_DP = snappingThreshold
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            q.c0 = snappingThreshold
                        } catch (e: NoClassDefFoundError) {
                        }
                    }
                }
            }
            // Position snapping runs after rotation snapping, so its threshold, when given,
            // overrides the rotation one.
            snapping.position?.let { positionSnapping ->
                if (positionSnapping.enabled == false) {
                    // Disabling position snapping writes NaN to all four edge values in every
                    // holder. The center options and the threshold keep whatever they held before.
                    val nan = Float.NaN
                    try {
                        r_2.c0 = nan
                        r_2.d0 = nan
                        r_2.e0 = nan
                        r_2.f0 = nan
                    } catch (e: NoClassDefFoundError) {
                    }
                    try {
                        p_2.k(nan)
                        p_2.i(nan)
                        p_2.j(nan)
                        p_2.h(nan)
                    } catch (e: NoClassDefFoundError) {
                    }
                    try {
                        q.d(nan)
                        q.b(nan)
                        q.c(nan)
                        q.a(nan)
                    } catch (e: NoClassDefFoundError) {
                    }
                } else {
                    // A missing value is applied as NaN as well; only an explicit NaN skips the edge.
                    if (positionSnapping.snapToTop?.isNaN() != true) {
                        // A given edge value is written unchanged. For example, snapToTop = 0.1f
                        // goes to r_2.c0, p_2.k and q.d. Left, right and bottom follow the same
                        // pattern with their own targets.
                        val snappingPos = positionSnapping.snapToTop ?: Float.NaN

                        try {
                            r_2.c0 = snappingPos
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            p_2.k(snappingPos)
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            q.d(snappingPos)
                        } catch (e: NoClassDefFoundError) {
                        }
                    }
                    if (positionSnapping.snapToLeft?.isNaN() != true) {
                        val snappingPos = positionSnapping.snapToLeft ?: Float.NaN

                        try {
                            r_2.d0 = snappingPos
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            p_2.i(snappingPos)
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            q.b(snappingPos)
                        } catch (e: NoClassDefFoundError) {
                        }
                    }
                    if (positionSnapping.snapToRight?.isNaN() != true) {
                        val snappingPos = positionSnapping.snapToRight ?: Float.NaN

                        try {
                            r_2.e0 = snappingPos
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            p_2.j(snappingPos)
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            q.c(snappingPos)
                        } catch (e: NoClassDefFoundError) {
                        }
                    }
                    if (positionSnapping.snapToBottom?.isNaN() != true) {
                        val snappingPos = positionSnapping.snapToBottom ?: Float.NaN

                        try {
                            r_2.f0 = snappingPos
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            p_2.h(snappingPos)
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            q.a(snappingPos)
                        } catch (e: NoClassDefFoundError) {
                        }
                    }
                    // The two center options are written only when non-null. Unlike the edges, a
                    // null center value leaves the current values unchanged instead of writing
                    // NaN.
                    positionSnapping.snapToHorizontalCenter?.let { snapToHorizontalCenter ->
                        try {
                            r_2.h0 = snapToHorizontalCenter
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            p_2.l(snapToHorizontalCenter)
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            q.e(snapToHorizontalCenter)
                        } catch (e: NoClassDefFoundError) {
                        }
                    }
                    positionSnapping.snapToVerticalCenter?.let { snapToVerticalCenter ->
                        try {
                            r_2.g0 = snapToVerticalCenter
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            p_2.m(snapToVerticalCenter)
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            q.f(snapToVerticalCenter)
                        } catch (e: NoClassDefFoundError) {
                        }
                    }
                    // This threshold is applied only on the enabled path. With enabled == false,
                    // any threshold written by the rotation step stays in place.
                    positionSnapping.threshold?.let { positionThreshold ->
                        val snappingThreshold = positionThreshold.toFloat()
                        try {
                            r_2.b0 = snappingThreshold
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            p_2.SNAP_RANGE_IN_DP = snappingThreshold
                        } catch (e: NoClassDefFoundError) {
                        }
                        try {
                            q.c0 = snappingThreshold
                        } catch (e: NoClassDefFoundError) {
                        }
                    }
                }
            }
        }

        // sticker and text have default instances and apply unless set to null; trim, textdesign
        // and watermark apply only when given.
        sticker?.applyOn(settingsList)
        text?.applyOn(settingsList)
        trim?.applyOn(settingsList)
        textdesign?.applyOn(settingsList)
        watermark?.applyOn(settingsList)
        // theme is never applied to settings; a non-null value only writes an info log under the
        // ConfigLoader tag.
        theme?.let { Log.i("ConfigLoader", "Runtime Themes not supported in the Android SDK") }
    }

    /**
     * isFeatureEnabled joins settingsList.l for the feature with a product check that only TRIM
     * undergoes. For any other feature, such as FILTER, the result equals l alone; for TRIM, both
     * l and settingsList.e() == Product.VESDK must hold.
     */
    companion object {
        /**
         * Check whether feature [Feature] is enabled in settings.
         *
         * @param settingsList The SettingsList to check.
         * @param feature [Feature]parameter to check.
         *
         * @return Whether the given [Feature] is enabled.
         */
        private fun isFeatureEnabled(
            settingsList: SettingsList,
            feature: Feature
        ): Boolean {
            // TRIM additionally requires the VESDK product
            return settingsList.l(feature) && (feature != Feature.TRIM || settingsList.e() == Product.VESDK)
        }
    }
}
