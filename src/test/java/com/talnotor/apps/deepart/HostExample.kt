package com.talnotor.apps.deepart

import android.graphics.BitmapFactory
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactMethod
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The program's start as React Native runs it, for the README's start command: a React context on
 * the application, an activity showing the splash overlay as MainActivity.onCreate does, and the
 * app's modules called by name as JavaScript calls them. Not part of the plain test run.
 *
 * mvn -q test -Dtest=HostExample -Dimage=FILE -Devent=NAME [-Dproperty=KEY=VALUE]
 *     [-Dbrightness=0.2] [-Dcontrast=0.5] [-Dsaturation=1]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostExample {
  private val host = ReactTestHost()

  /** Calls a module's @ReactMethod by the names JavaScript uses and tells how its promise settled. */
  private fun call(module: String, method: String, vararg args: Any?): RecordingPromise {
    val target = host.modules.single { it.name == module }
    val promise = RecordingPromise()
    target.javaClass.methods
        .single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        .invoke(target, *args, promise)
    idleMain(500)
    val (kind, value) = promise.settlements.single()
    println("$module.$method: $kind $value${promise.error?.let { " ($it)" } ?: ""}")
    return promise
  }

  @Test
  fun start() {
    val image = requireNotNull(System.getProperty("image")) { "give -Dimage=FILE" }
    val event = requireNotNull(System.getProperty("event")) { "give -Devent=NAME" }
    val property = System.getProperty("property")?.split("=", limit = 2)

    SplashScreenHelper.show(host.activity)
    idleMain()
    println("splash overlays on the window: ${host.overlayCount()}")
    println("native modules: ${host.modules.joinToString { it.name }}")

    call("NativeSplashScreen", "hide")
    println("splash overlays on the window: ${host.overlayCount()}")

    val filtered =
        call(
            "ImageFilterModule", "applyFilters", "file://" + java.io.File(image).absolutePath,
            System.getProperty("brightness", "0").toFloat(),
            System.getProperty("contrast", "0").toFloat(),
            System.getProperty("saturation", "1").toFloat())
    filtered.settlements.single().takeIf { it.first == "resolve" }?.let { (_, path) ->
      val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      BitmapFactory.decodeFile((path as String).removePrefix("file://"), bounds)
      println("filtered image: ${bounds.outWidth}x${bounds.outHeight} ${bounds.outMimeType}")
    }

    call("TikTokTracking", "initialize")
    val properties = JavaOnlyMap().apply { property?.let { putString(it[0], it.getOrElse(1) { "" }) } }
    call("TikTokTracking", "trackEvent", event, properties)
  }
}
