/*
 * Lets the user pick videos from configured library categories or through an external picker
 * intent, and hands each picked source to videoCompositionSettings.d0 before returning to the
 * menu. preAttach binds the three views and must run before onAttached, which creates the lateinit
 * adapters: the category adapter gets uiConfigVideoLibrary.Y(), and the video adapter starts empty
 * until a category is clicked. handleItemClick acts on the item type: a category loads its f()
 * list into the video adapter, a clip starts LoadVideoClipTask, and x0_2 opens the picker. The u
 * and v callbacks re-apply the category selection, which is held as an index in
 * uiStateVideoLibrary.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import il.d_2

import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.b_2
import ly.img.android.pesdk.ui.adapter.c_2
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiConfigVideoLibrary
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.model.state.UiStateVideoLibrary
import ly.img.android.pesdk.ui.panels.item.a_2
import ly.img.android.pesdk.ui.panels.item.x0_2
import ly.img.android.pesdk.ui.panels.item.y0_2
import ly.img.android.pesdk.ui.panels.item.z0_2
import ly.img.android.pesdk.ui.widgets.DraggableExpandView
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.h0_2
import ly.img.android.pesdk.utils.h_2
import ly.img.android.pesdk.utils.j_2

import zi.l_2
import zi.m_2

/**
 * Panel that lets the user add videos from the configured video library
 * categories or from an external picker.
 */
open class VideoLibraryToolPanel(stateHandler: b_2) : AbstractToolPanel(stateHandler), c_2.l_2, h_2.a_2 {

    /** @suppress */
    final override fun feature(): zi.b_2 = zi.b_2.VIDEO_LIBRARY

    /** @suppress */
    override fun getLayoutResource() = LAYOUT_RES

    /** @suppress */
    override fun getHistorySettings(): Array<Class<*>> {
        return emptyArray()
    }

    /** @suppress */
    override fun isCancelable(): Boolean {
        return false
    }

    /** @suppress */
    override fun onDetached() {
    }

    private val uiConfigVideoLibrary: UiConfigVideoLibrary = stateHandler[UiConfigVideoLibrary::class]
    private val uiConfigComposition: UiConfigComposition = stateHandler[UiConfigComposition::class]
    private val uiStateMenu: UiStateMenu = stateHandler[UiStateMenu::class]
    /**
     * Internal rather than private because LoadVideoClipTask passes its source to d0 on this
     * object.
     */
    internal val videoCompositionSettings: VideoCompositionSettings = stateHandler[VideoCompositionSettings::class]
    private val uiStateVideoLibrary: UiStateVideoLibrary = stateHandler[UiStateVideoLibrary::class]

    private var expandView: DraggableExpandView? = null
    /**
     * Assigned in preAttach; reading it before then throws UninitializedPropertyAccessException.
     */
    private lateinit var videoListView: RecyclerView
    private lateinit var categoryListView: RecyclerView
    private lateinit var categoryListAdapter: c_2
    private lateinit var videoListAdapter: c_2

    /** @suppress */
    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)

        // The panel passes itself to the category list through y(this); the list-change overrides
        // below come from the h_2.a_2 interface it implements.
        val categoryList = uiConfigVideoLibrary.Y()
        categoryList.y(this)

        categoryListAdapter = c_2()
        categoryListAdapter.o0(categoryList)
        categoryListAdapter.r0(this)
        categoryListView.adapter = categoryListAdapter

        videoListAdapter = c_2()
        videoListAdapter.r0(this)
        videoListView.adapter = videoListAdapter

        // The stored index is used if it is in range. For an out-of-range index, such as 7 with
        // three categories, getOrNull yields null and the first y0_2 entry is used instead. If
        // there is no y0_2 entry, nothing is selected.
        val selectedCategory = categoryListAdapter.Y().getOrNull(uiStateVideoLibrary.H()) ?: categoryListAdapter.Y().firstOrNull { it is y0_2 }

        if (selectedCategory != null) {
            categoryListAdapter.X(selectedCategory)
            categoryListAdapter.t0(selectedCategory)
        }
    }

    /** @suppress */
    override fun U(data: List<*>, fromIndex: Int, toIndex: Int) {
        // Nothing to do
    }

    /** @suppress */
    override fun V(data: List<*>, fromIndex: Int, toIndex: Int) {
        // Nothing to do
    }

    /** @suppress */
    override fun f(data: List<*>, position: Int) {
        // Nothing to do
    }

    /** @suppress */
    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)
        expandView = view.findViewById(hm.b_2.a)
        videoListView = view.findViewById(hm.b_2.b)
        categoryListView = view.findViewById(d_2.q)
    }

    private fun scrollToCategory(position: Int) {
        if (uiStateVideoLibrary.H() == position) {
            categoryListAdapter.W(position)
            categoryListAdapter.s0(position)
        }
    }

    /** @suppress */
    override fun u(data: List<*>, position: Int) {
        // Runs 100 ms later, so the check reads the selected index as it is at that moment, not as
        // it was when the callback fired.
        videoListView.postDelayed({
            scrollToCategory(position)
        }, 100)
    }

    private fun reselectCategoryInRange(from: Int, toEnd: Int) {
        val selected = uiStateVideoLibrary.H()
        // The range is half-open: with from = 2 and toEnd = 5, a selected index of 4 is re-applied
        // but 5 is not.
        if (from <= selected && selected < toEnd) {
            categoryListAdapter.W(uiStateVideoLibrary.H())
            categoryListAdapter.s0(uiStateVideoLibrary.H())
        }
    }

    /** @suppress */
    override fun v(data: List<*>, from: Int, toEnd: Int) {
        videoListView.postDelayed({
            reselectCategoryInRange(from, toEnd)
        }, 100)
    }

    /** @suppress  */
    override fun K(data: List<*>, position: Int) {
        // Nothing to do
    }

    /** @suppress  */
    override fun E(data: List<*>, position: Int) {
        // Nothing to do
    }

    /** @suppress  */
    override fun L(data: List<*>) {
        // Nothing to do
    }

    protected fun openVideoPicker() {
        // The cast requires the tool view's context to be the activity type c_2; any other context
        // throws ClassCastException.
        val activity = (toolView.context as ly.img.android.pesdk.ui.activity.c_2).F()
        val pickerIntent = Intent(uiConfigComposition.Y())
        pickerIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // A null result intent, or any result code other than RESULT_OK, leaves the
            // composition unchanged and keeps the panel open.
            activity.m0(pickerIntent) { resultCode, data ->
                data ?: return@m0
                // Only handle complete results.
                if (resultCode == Activity.RESULT_OK) {
                    val sources = mutableListOf<ck.j_2>()

                    // Handle result
                    data.clipData?.let { clip ->
                        for (i in 0 until clip.itemCount) {
                            // Get URI.
                            val uri = clip.getItemAt(i).uri?.let { j_2.a(stateHandler, it) }
                                ?.takeIf { m_2.e(it) == m_2.VIDEO }
                            // In a multi-selection, each URI goes through j_2.a and is kept only
                            // when m_2.e classifies it as m_2.VIDEO; rejected items are dropped
                            // without a toast.
                            if (uri != null) {
                                sources.add(ck.j_2(uri))
                            }
                        }
                    } ?: run {
                        // Get URI.
                        val uri = data.data?.let { j_2.a(stateHandler, it) }
                            ?.takeIf { m_2.e(it) == m_2.VIDEO }
                        // This branch runs only when clipData is null; a missing or non-video
                        // single URI shows the l_2.h toast and leaves sources empty.
                        if (uri != null) {
                            sources.add(ck.j_2(uri))
                        } else {
                            Toast.makeText(zi.f_2.b(),
                                    l_2.h,
                                    Toast.LENGTH_LONG).show()
                        }
                    }

                    // Add the picked videos to the composition.
                    ThreadUtils.l {
                        // This block also runs when sources is empty, for example when a clipData
                        // holds no video items, so goBackToMenu is still called with nothing
                        // added.
                        for (video in sources) {
                            videoCompositionSettings.d0(video)
                        }
                        goBackToMenu()
                    }
                }
            }
        } catch (e: ActivityNotFoundException) {
            // When launching throws ActivityNotFoundException, only the l_2.f toast is shown.
            Toast.makeText(zi.f_2.b(), l_2.f, Toast.LENGTH_LONG).show()
        }
    }

    fun goBackToMenu() {
        uiStateMenu.R()
    }

    /** @suppress */
    override fun onItemClick(entity: ly.img.android.pesdk.ui.adapter.a_2) {
        handleItemClick(entity as a_2)
    }

    /**
     * Open so subclasses can change click handling; items of any type other than y0_2, z0_2 and
     * x0_2 are ignored.
     */
    open fun handleItemClick(item: a_2) {
        when (item) {
            is y0_2 -> {
                val position = categoryListAdapter.c0(item)
                // The clicked category's adapter position is handed to uiStateVideoLibrary.I
                // before its f() list goes to the video adapter.
                uiStateVideoLibrary.I(position)
                videoListView.k1(0)
                videoListAdapter.o0(item.f())
                // The collapse is posted so it runs after the current click handling; if there is
                // no expand view, nothing happens.
                expandView?.post { collapseExpandView() }
            }
            is z0_2 -> {
                // LoadVideoClipTask resolves the source through j_2.b, passes it to
                // videoCompositionSettings.d0 and then calls goBackToMenu.
                LoadVideoClipTask("LoadVideoClip${System.identityHashCode(null)}", this, item).c()
            }
            is x0_2 -> {
                openVideoPicker()
            }
        }
    }

    private fun collapseExpandView() {
        expandView?.e()
    }

    //region Animations

    /** @suppress */
    override fun createExitAnimator(panelView: View): Animator {
        return AnimatorSet().apply {
            playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(panelView, "translationY", 0f, videoListView.height.toFloat())
            )
            addListener(h0_2(panelView))
            duration = 300
        }
    }

    /** @suppress */
    override fun createShowAnimator(panelView: View): Animator {
        return AnimatorSet().apply {
            // The expand view is nullable, so the video list is animated in its place when the
            // layout lacks one.
            val expandedView = expandView ?: videoListView
            playTogether(
                    ObjectAnimator.ofFloat(categoryListView, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(categoryListView, "translationY", categoryListView.height.toFloat(), 0f),
                    ObjectAnimator.ofFloat(expandedView, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(expandedView, "translationY", expandedView.height / 2f, 0f)
            )
            addListener(h0_2(categoryListView, expandedView))
            duration = 300
        }
    }

    //endregion

    companion object {
        private val LAYOUT_RES = hm.c_2.d

        @JvmStatic
        fun openIfEnabled(stateHandler: b_2): Boolean {
            // Returns true only when the VIDEO_LIBRARY feature passes stateHandler.r and at least
            // one category is configured. With zero categories it returns false and opens nothing.
            if (stateHandler.r(zi.b_2.VIDEO_LIBRARY)) {
                stateHandler[UiConfigVideoLibrary::class].Y().size.takeIf { it > 0 }?.let {
                    stateHandler[UiStateMenu::class].Z("imgly_tool_video_library")
                    return true
                }
            }
            return false
        }
    }
}
