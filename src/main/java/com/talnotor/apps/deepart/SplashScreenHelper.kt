/*
 * Draws a full-screen black overlay with a centred splash image on top of an activity's decor
 * view, then later fades it out and removes it. One weak reference, shared by show and hide,
 * tracks the current overlay. Both calls run their work on the UI thread. show adds nothing while
 * the tracked overlay is attached, and hide does nothing when no overlay is tracked.
 */
package com.talnotor.apps.deepart

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import java.lang.ref.WeakReference

internal object SplashScreenHelper {
  /**
   * Weak, so an overlay discarded along with its activity is not kept reachable by this object. It
   * is cleared only when the view it names is removed or is found detached.
   */
  private var splashView: WeakReference<View>? = null

  private fun removeFromParent(view: View) {
    (view.parent as? ViewGroup)?.removeView(view)
    forgetView(view)
  }

  private fun forgetView(view: View) {
    if (splashView?.get() === view) {
      splashView = null
    }
  }

  private fun hideView(view: View) {
    val parent = view.parent as? ViewGroup
    if (parent == null) {
      forgetView(view)
      return
    }

    // Cancels any running fade, so a repeated hide restarts a single 180 ms fade whose end action
    // detaches the view.
    view.animate().cancel()
    view
        .animate()
        .alpha(0f)
        .setDuration(180L)
        .withEndAction { removeFromParent(view) }
        .start()
  }

  private fun fadeOut(view: View) {
    hideView(view)
  }

  private fun showOverlay(activity: Activity) {
    val existing = splashView?.get()
    if (existing?.parent != null) return

    val decorView = activity.window.decorView as? ViewGroup ?: return
    val overlay =
        FrameLayout(activity).apply {
          setBackgroundColor(Color.BLACK)
          // Clickable and focusable, so the overlay takes touches instead of letting them fall to
          // the views beneath it.
          isClickable = true
          isFocusable = true
          layoutParams =
              ViewGroup.LayoutParams(
                  ViewGroup.LayoutParams.MATCH_PARENT,
                  ViewGroup.LayoutParams.MATCH_PARENT,
              )
        }

    val splashImage =
        ImageView(activity).apply {
          setImageResource(R.drawable.splash_screen)
          adjustViewBounds = true
          contentDescription = null
        }

    overlay.addView(
        splashImage,
        FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        ),
    )

    decorView.addView(overlay)
    splashView = WeakReference(overlay)
  }

  fun hide(activity: Activity?) {
    val target = splashView?.get() ?: return
    val run = Runnable { fadeOut(target) }
    if (activity != null) {
      activity.runOnUiThread(run)
    } else {
      target.post(run)
    }
  }

  fun show(activity: Activity) {
    activity.runOnUiThread { showOverlay(activity) }
  }
}
