/*
 * Exposes the splash overlay to JavaScript as NativeSplashScreen. hide queues work on the UI queue
 * thread that fades out the overlay for the current activity and then resolves the promise with
 * null.
 */
package com.talnotor.apps.deepart

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SplashScreenModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "NativeSplashScreen"

  private val TAG = "NativeSplashScreen"

  @ReactMethod
  fun hide(promise: Promise) {
    val safePromise = SingleResolvePromise(promise, TAG, "hide")
    val run = Runnable {
      SplashScreenHelper.hide(reactContext.currentActivity)
      safePromise.resolve(null)
    }
    reactContext.runOnUiQueueThread(run)
  }
}
