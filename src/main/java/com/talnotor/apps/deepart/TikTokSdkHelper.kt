/*
 * Starts the TikTok Business SDK from manifest metadata and forwards named events to it.
 * initialize runs its body at most once, guarded by an atomic flag, and needs all three metadata
 * values to be present. trackEvent calls initialize first and sends nothing unless the SDK reports
 * that it is initialized.
 */
package com.talnotor.apps.deepart

import android.app.Application
import android.content.pm.PackageManager
import com.facebook.react.bridge.ReadableMap
import com.tiktok.TikTokBusinessSdk
import com.tiktok.appevents.base.TTBaseEvent
import java.util.concurrent.atomic.AtomicBoolean

internal object TikTokSdkHelper {
  /**
   * Set before the configuration is read, so a missing or placeholder configuration is not retried
   * on later calls.
   */
  private val initialized = AtomicBoolean(false)

  private data class TikTokConfiguration(
      val accessToken: String,
      val appId: String,
      val ttAppId: String,
  )

  private fun loadConfig(application: Application): TikTokConfiguration? {
    val bundle =
        try {
          val info =
              application.packageManager.getApplicationInfo(
                  application.packageName,
                  PackageManager.GET_META_DATA,
              )
          info.metaData
        } catch (_: PackageManager.NameNotFoundException) {
          null
        }

    val accessToken = cleanValue(bundle?.getString("TikTokBusinessAccessToken"))
    val appId = cleanValue(bundle?.getString("TikTokBusinessAppId"))
    val ttAppId = cleanValue(bundle?.getString("TikTokBusinessTTAppId"))

    // All three values are required; if any one is missing the result is null, and initialize
    // stops there.
    if (accessToken == null || appId == null || ttAppId == null) return null

    return TikTokConfiguration(accessToken, appId, ttAppId)
  }

  // Placeholder values ("YOUR_TIKTOK_...") count as missing.
  private fun cleanValue(value: String?): String? {
    val trimmed = value?.trim()
    if (trimmed.isNullOrEmpty()) return null
    if (trimmed.startsWith("YOUR_TIKTOK_")) return null
    return trimmed
  }

  fun initialize(application: Application?) {
    if (application == null) return
    // getAndSet claims the single attempt. A null application returns earlier and does not use
    // that attempt up.
    if (initialized.getAndSet(true)) return

    val config = loadConfig(application) ?: return
    if (TikTokBusinessSdk.isInitialized()) return

    val ttConfig =
        TikTokBusinessSdk.TTConfig(application, config.accessToken)
            .setAppId(config.appId)
            .setTTAppId(config.ttAppId)
            .setLogLevel(TikTokBusinessSdk.LogLevel.NONE)
            .disableLaunchLogging()
            .disableAutoEnhancedDataPostbackEvent()
            .disableAutoIapTrack()

    TikTokBusinessSdk.initializeSdk(ttConfig)
  }

  fun trackEvent(application: Application?, eventName: String, properties: ReadableMap?) {
    // Blank names are dropped before any initialization attempt is made.
    if (eventName.isBlank()) return
    initialize(application)
    if (!TikTokBusinessSdk.isInitialized()) return

    val builder = TTBaseEvent.newBuilder(eventName)

    // Values of any other type, such as nested maps, arrays or nulls, are skipped rather than
    // sent.
    properties?.toHashMap()?.forEach { (key, value) ->
      when (value) {
        is String -> builder.addProperty(key, value)
        is Boolean -> builder.addProperty(key, value)
        is Int -> builder.addProperty(key, value)
        is Long -> builder.addProperty(key, value)
        is Float -> builder.addProperty(key, value)
        is Double -> builder.addProperty(key, value)
      }
    }

    TikTokBusinessSdk.trackTTEvent(builder.build())
  }
}
