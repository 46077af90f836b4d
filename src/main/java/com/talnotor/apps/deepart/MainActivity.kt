package com.talnotor.apps.deepart

import android.os.Bundle
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {

  /**
   * The name under which the JavaScript side registers its root component.
   */
  override fun getMainComponentName(): String = "main"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The overlay covers the app until JS calls NativeSplashScreen.hide.
    SplashScreenHelper.show(this)
  }
}
