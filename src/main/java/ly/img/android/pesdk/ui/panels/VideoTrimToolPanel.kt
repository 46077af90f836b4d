/*
 * Builds the trim tool's panel: onAttached binds two text views, a TrimSlider and a toggle button
 * from the layout, and connects the toggle to videoState. The show and exit animations fade the
 * whole panel and slide it by its own height. The show animation is instant when the menu reports
 * this tool's own id.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton

import im.a_2
import im.b_2

import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.h0_2

open class VideoTrimToolPanel(stateHandler: ly.img.android.pesdk.backend.model.state.manager.b_2) : AbstractToolPanel(stateHandler) {

    private val videoState = stateHandler[VideoState::class.java]
    private val trimSettings = stateHandler[TrimSettings::class.java]
    private var startTextView: TextView? = null
    private var endTextView: TextView? = null
    private var toggleButton: ToggleButton? = null
    private var trimSlider: TrimSlider? = null

    /** @suppress */
    final override fun feature(): zi.b_2 = zi.b_2.TRIM

    /** @suppress */
    override fun getLayoutResource() = LAYOUT_RES

    /** @suppress */
    override fun getHistorySettings(): Array<Class<*>> {
        // TrimSettings is the only state class this panel lists for history handling.
        return arrayOf(TrimSettings::class.java)
    }

    override fun onDetached() {

    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)

        endTextView = panelView.findViewById(a_2.b)
        startTextView = panelView.findViewById(a_2.a)
        trimSlider = panelView.findViewById(a_2.d)
        // The click listener is attached only if the layout contains the toggle; otherwise
        // toggleButton stays null.
        toggleButton = panelView.findViewById<ToggleButton>(a_2.c)?.apply {
            setOnClickListener {
                // Each click checks videoState.U(): if it is true, m0 is called; otherwise j0 is
                // called.
                if (videoState.U()) {
                    videoState.m0()
                } else {
                    videoState.j0()
                }
            }
        }
    }

    //region Animations

    /** @suppress */
    override fun createExitAnimator(panelView: View): Animator {
        return AnimatorSet().apply {
            playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
            )
            addListener(h0_2(panelView))
            duration = 300
        }
    }

    /** @suppress */
    override fun createShowAnimator(panelView: View): Animator {
        return AnimatorSet().apply {
            playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
            )
            addListener(h0_2(panelView))

            // When UiStateMenu.N() equals "imgly_tool_trim", the panel appears with a zero-length
            // animation; any other value gives the usual 300 ms fade and slide.
            duration = if (stateHandler[UiStateMenu::class].N() == "imgly_tool_trim") {
                0L
            } else {
                300
            }
        }
    }

    //endregion

    companion object {
        private val LAYOUT_RES = b_2.a
    }
}
