package com.talnotor.apps.deepart

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AppReactPackage : ReactPackage {
  /**
   * A fresh set of these five modules is created for each React context. Their getName values must
   * not collide.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(
          SplashScreenModule(reactContext),
          BackgroundRemovalModule(reactContext),
          StyleTransferModule(reactContext),
          TikTokTrackingModule(reactContext),
          ImageFilterModule(reactContext),
      )

  /**
   * This package registers no native views.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
