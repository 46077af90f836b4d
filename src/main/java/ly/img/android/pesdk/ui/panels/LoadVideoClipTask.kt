package ly.img.android.pesdk.ui.panels

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.ui.panels.item.a_2
import ly.img.android.pesdk.ui.panels.item.z0_2
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.j_2

/** Adds the clicked library clip to the video composition and returns to the menu. */
class LoadVideoClipTask(name: String, private val panel: VideoLibraryToolPanel, private val item: a_2) : ThreadUtils.h_2(name) {
    override fun run() {
        // The cast throws ClassCastException for anything but a z0_2. The panel creates this task
        // only for z0_2 items.
        val source: VideoSource = j_2.b(panel.stateHandler, (item as z0_2).f())
        panel.videoCompositionSettings.d0(ck.j_2(source))
        panel.goBackToMenu()
    }
}
