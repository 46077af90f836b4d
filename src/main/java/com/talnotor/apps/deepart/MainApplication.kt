/*
 * Starts the app: on creation it sets up the TikTok SDK before loading React Native, and it lazily
 * builds the React host from the autolinked packages plus AppReactPackage, which registers the
 * app's own native modules.
 */
package com.talnotor.apps.deepart

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import android.app.Application

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
        context = applicationContext,
        packageList =
            PackageList(this).packages.apply {
              add(AppReactPackage())
            },
    )
  }

  override fun onCreate() {
    super.onCreate()
    TikTokSdkHelper.initialize(this)
    loadReactNative(this)
  }
}
