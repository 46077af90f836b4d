/*
 * A React Native native module that JavaScript looks up under the name BackgroundRemoval and that
 * defines no @ReactMethod calls.
 */
package com.talnotor.apps.deepart

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class BackgroundRemovalModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "BackgroundRemoval"
}
