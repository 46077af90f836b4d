/*
 * Checks that AppReactPackage, given a ReactTestHost context, creates exactly the five named
 * native modules and no view managers.
 */
package com.talnotor.apps.deepart

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppReactPackageTest {
  @Test
  fun createsFiveDistinctlyNamedModulesAndNoViewManagers() {
    val host = ReactTestHost()
    val names = host.modules.map { it.name }

    assertEquals(
        setOf("NativeSplashScreen", "BackgroundRemoval", "StyleTransfer", "TikTokTracking", "ImageFilterModule"),
        names.toSet())
    // Set equality alone would still pass with a repeated name, so the list and the set must also
    // have the same size.
    assertEquals(names.size, names.toSet().size)
    assertTrue(AppReactPackage().createViewManagers(host.context).isEmpty())
  }
}
