/*
 * Shared scaffolding for the Robolectric tests. ReactTestHost builds a bridge React context on the
 * test application, starts its queue threads, resumes it with a set-up activity and then creates
 * the app's native modules from AppReactPackage. Tests look modules up by their JavaScript name,
 * call them, and either read the RecordingPromise settlements at once or first run the main looper
 * with idleMain. Each test instance gets its own host, context and modules.
 */
package com.talnotor.apps.deepart

import android.app.Activity
import android.app.Application
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A React context on the test application, with its queue threads and a resumed activity. */
internal class ReactTestHost {
  /**
   * Built and taken through setup, so it is resumed and has a window whose decor view overlayCount
   * inspects.
   */
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val context =
      BridgeReactContext(RuntimeEnvironment.getApplication() as Application).apply {
        // Modules that post work to the React queues need these threads; the handler rethrows any
        // exception raised on them instead of dropping it.
        initializeMessageQueueThreads(
            ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) {
              throw it
            })
        // Resuming with the activity gives modules a current activity, which the splash module's
        // hide needs to find the overlay.
        onHostResume(activity)
      }
  /**
   * Created only after the context is set up, because each module is constructed with it.
   */
  val modules: List<NativeModule> = AppReactPackage().createNativeModules(context)

  /**
   * Fails unless exactly one module has the name. The cast to T is unchecked, so a wrong type
   * appears as a ClassCastException where the caller assigns the result.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = modules.single { it.name == name } as T

  /** The overlays that SplashScreenHelper added to the activity's window. */
  fun overlayCount(): Int {
    val decor = activity.window.decorView as android.view.ViewGroup
    // Counts the FrameLayout children directly under the decor view, so the count drops to 0 once
    // the overlay is removed.
    return (0 until decor.childCount).count { decor.getChildAt(it) is android.widget.FrameLayout }
  }
}

/** Runs what is queued on the main looper, letting time pass for animations. */
internal fun idleMain(millis: Long = 0) {
  // Advances the paused main looper's clock by millis and runs every task due by then; with 0 it
  // runs only what is already due.
  shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}

/** Records each settlement it is handed: ("resolve", value) or ("reject", code). */
internal class RecordingPromise : Promise {
  /**
   * Each settlement call appends, so a module that settles twice leaves two entries, which tests
   * use to detect double settlement.
   */
  val settlements = mutableListOf<Pair<String, Any?>>()
  /**
   * Overwritten on each rejection, so it is null if the latest rejection passed no throwable.
   */
  var error: Throwable? = null

  private fun rejected(code: String?, throwable: Throwable? = null) {
    // Only the code is kept; messages and userInfo maps are dropped by every reject overload.
    settlements += "reject" to code
    error = throwable
  }

  override fun resolve(value: Any?) {
    settlements += "resolve" to value
  }
  override fun reject(code: String?, message: String?) = rejected(code)
  override fun reject(code: String?, throwable: Throwable?) = rejected(code, throwable)
  override fun reject(code: String?, message: String?, throwable: Throwable?) = rejected(code, throwable)
  override fun reject(throwable: Throwable) = rejected(null, throwable)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = rejected(null, throwable)
  override fun reject(code: String?, userInfo: WritableMap) = rejected(code)
  override fun reject(code: String?, throwable: Throwable?, userInfo: WritableMap) = rejected(code, throwable)
  override fun reject(code: String?, message: String?, userInfo: WritableMap) = rejected(code)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
      rejected(code, throwable)
  @Deprecated("Prefer passing a module-specific error code to JS.")
  override fun reject(message: String) = rejected(null)
}
