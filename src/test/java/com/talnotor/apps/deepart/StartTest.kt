/*
 * Checks that the test manifest makes MainActivity the launch activity, by asking the package
 * manager for the package's launch intent and comparing its component class.
 */
package com.talnotor.apps.deepart

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun manifestLaunchesMainActivity() {
    val app = RuntimeEnvironment.getApplication()

    assertEquals(
        MainActivity::class.java.name,
        app.packageManager.getLaunchIntentForPackage(app.packageName)?.component?.className)
  }
}
