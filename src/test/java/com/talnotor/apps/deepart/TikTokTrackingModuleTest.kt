package com.talnotor.apps.deepart

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.tiktok.TikTokBusinessSdk
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class TikTokTrackingModuleTest {
  private val host = ReactTestHost()
  private val tracking: TikTokTrackingModule = host.module("TikTokTracking")

  /** Both flags live as long as the sandbox: each test starts from a process that never initialized. */
  @Before
  fun forgetInitialization() {
    (TikTokSdkHelper::class.java.getDeclaredField("initialized").apply { isAccessible = true }
            .get(TikTokSdkHelper) as AtomicBoolean)
        .set(false)
    // Clearing the SDK's config makes isInitialized report false again.
    TikTokBusinessSdk::class.java.getDeclaredField("config").apply { isAccessible = true }
        .set(TikTokBusinessSdk, null)
    ShadowLog.clear()
  }

  private fun useRealMetaData() {
    val app = RuntimeEnvironment.getApplication()
    // Edits the metadata Robolectric serves for this package, so the module reads these values
    // instead of those in the manifest.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        .applicationInfo!!.metaData.apply {
          putString("TikTokBusinessAccessToken", "token-abc")
          // The spaces around the ID must be trimmed, because the expected log shows 1234567
          // without them.
          putString("TikTokBusinessAppId", " 1234567 ")
          putString("TikTokBusinessTTAppId", "7654321")
        }
  }

  private fun sdkLog() = ShadowLog.getLogsForTag("TikTokBusinessSdk").map { it.msg }

  /**
   * Runs one call with a fresh RecordingPromise and returns its settlements, read at once without
   * idling.
   */
  private fun settle(call: (RecordingPromise) -> Unit) =
      RecordingPromise().also(call).settlements

  @Test
  fun manifestPlaceholdersLeaveSdkUninitializedAndDropEvents() {
    assertEquals(listOf("resolve" to null), settle { tracking.initialize(it) })
    assertEquals(
        listOf("resolve" to null),
        settle { tracking.trackEvent("purchase", JavaOnlyMap.of("screen", "home"), it) })

    assertFalse(TikTokBusinessSdk.isInitialized())
    assertEquals(emptyList<String>(), sdkLog())
  }

  @Test
  fun realConfigInitializesOnceAndPassesPlainProperties() {
    useRealMetaData()
    settle { tracking.initialize(it) }
    // The second initialize must not initialize again; the log expects a single initialization
    // line.
    settle { tracking.initialize(it) }
    assertTrue(TikTokBusinessSdk.isInitialized())

    val properties =
        JavaOnlyMap.of(
            "screen", "home", "pro", true, "count", 3, "nested", JavaOnlyMap(),
            "list", JavaOnlyArray(), "none", null)
    assertEquals(listOf("resolve" to null), settle { tracking.trackEvent("purchase", properties, it) })
    // A blank event name with null properties must still resolve, yet must log nothing.
    assertEquals(listOf("resolve" to null), settle { tracking.trackEvent("  ", null, it) })

    // Of the six properties only the string, boolean and number pass; the Int 3 arrives as 3.0,
    // and the nested map, the array and the null entry are dropped.
    assertEquals(
        listOf("initialized for app 1234567 / 7654321", "purchase {count=3.0, screen=home, pro=true}"),
        sdkLog())
  }
}
