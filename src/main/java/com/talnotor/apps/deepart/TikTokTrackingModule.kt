/*
 * Bridges TikTok tracking to JavaScript as TikTokTracking. Both methods pass the application
 * context to TikTokSdkHelper, or null if that context is not an Application, and then resolve with
 * null. The promise resolves whether or not the SDK started or the event was sent, so callers
 * cannot learn either outcome from it.
 */
package com.talnotor.apps.deepart

import android.app.Application
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class TikTokTrackingModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "TikTokTracking"

  private val TAG = "TikTokTracking"

  @ReactMethod
  fun initialize(promise: Promise) {
    val safePromise = SingleResolvePromise(promise, TAG, "initialize")
    val application = reactContext.applicationContext as? Application
    TikTokSdkHelper.initialize(application)
    safePromise.resolve(null)
  }

  @ReactMethod
  fun trackEvent(eventName: String, properties: ReadableMap?, promise: Promise) {
    val safePromise = SingleResolvePromise(promise, TAG, "trackEvent")
    val application = reactContext.applicationContext as? Application
    TikTokSdkHelper.trackEvent(application, eventName, properties)
    safePromise.resolve(null)
  }
}
