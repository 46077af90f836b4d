/*
 * Exercises SplashScreenHelper.show and the NativeSplashScreen module's hide against a
 * ReactTestHost activity. It counts FrameLayout overlays on the decor view and records how hide's
 * promise settles.
 */
package com.talnotor.apps.deepart

import org.junit.Assert.assertEquals
import android.os.Looper
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
  private val host = ReactTestHost()
  private val splash: SplashScreenModule = host.module("NativeSplashScreen")

  @Test
  fun showAddsOneOverlayAndHideFadesItOutResolvingOnce() {
    SplashScreenHelper.show(host.activity)
    // A second show must not add another overlay.
    SplashScreenHelper.show(host.activity)
    idleMain()
    assertEquals(1, host.overlayCount())

    val promise = RecordingPromise()
    splash.hide(promise)
    // Only the queued hide runs: the fade starts and the promise resolves before it ends.
    shadowOf(Looper.getMainLooper()).runOneTask()
    assertEquals(listOf("resolve" to null), promise.settlements)
    assertEquals("the overlay stays until the fade ends", 1, host.overlayCount())

    // 500 ms of looper time lets the fade finish, so the overlay must then be gone and no second
    // settlement must appear.
    idleMain(500)
    assertEquals(0, host.overlayCount())
    assertEquals(1, promise.settlements.size)
  }

  @Test
  fun hideWithoutOverlayStillResolves() {
    // With no overlay ever shown, hide still resolves with null and adds nothing.
    val promise = RecordingPromise()
    splash.hide(promise)
    idleMain(500)
    assertEquals(listOf("resolve" to null), promise.settlements)
    assertEquals(0, host.overlayCount())
  }
}
