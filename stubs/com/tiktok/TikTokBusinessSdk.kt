// Stand-in for the TikTok Business SDK (an ad and analytics service that no registry here serves).
// It keeps whether it was initialized and logs each tracked event instead of sending it.
package com.tiktok

import android.content.Context
import android.util.Log
import com.tiktok.appevents.base.TTBaseEvent

object TikTokBusinessSdk {
  private const val TAG = "TikTokBusinessSdk"

  @Volatile private var config: TTConfig? = null

  enum class LogLevel {
    NONE,
  }

  class TTConfig(context: Context, accessToken: String) {
    var appId: String? = null
      private set
    var ttAppId: String? = null
      private set

    fun setAppId(appId: String) = apply { this.appId = appId }

    fun setTTAppId(ttAppId: String) = apply { this.ttAppId = ttAppId }

    // This stand-in logs every tracked event and records no automatic ones, so these settings
    // change nothing here.
    fun setLogLevel(@Suppress("UNUSED_PARAMETER") logLevel: LogLevel) = this

    fun disableLaunchLogging() = this

    fun disableAutoEnhancedDataPostbackEvent() = this

    fun disableAutoIapTrack() = this
  }

  @JvmStatic fun isInitialized(): Boolean = config != null

  @JvmStatic
  fun initializeSdk(ttConfig: TTConfig) {
    config = ttConfig
    Log.i(TAG, "initialized for app ${ttConfig.appId} / ${ttConfig.ttAppId}")
  }

  @JvmStatic
  fun trackTTEvent(event: TTBaseEvent) {
    if (!isInitialized()) return
    Log.i(TAG, "${event.eventName} ${event.properties}")
  }
}
