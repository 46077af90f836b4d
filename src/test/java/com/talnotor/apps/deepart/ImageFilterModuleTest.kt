/*
 * Drives ImageFilterModule.applyFilters directly with a RecordingPromise and reads the promise
 * right after the call, with no looper idling, so each case expects the module to settle before it
 * returns. A solid-colour PNG written to the cache goes in as a file URI. The tests then check
 * three things: the resolved JPEG path and its pixels, the rejection code for input that is not an
 * image, and whether a content-resolver stream is closed. Native graphics mode runs real bitmap
 * encoding and decoding, so pixel values can be compared.
 */
package com.talnotor.apps.deepart

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ImageFilterModuleTest {
  private val host = ReactTestHost()
  private val filters: ImageFilterModule = host.module("ImageFilterModule")

  /**
   * Writes an 8x8 PNG of one colour to input.png in the cache, overwriting any earlier file of
   * that name.
   */
  private fun imageFile(color: Int): File {
    val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
    return File(host.context.cacheDir, "input.png").apply {
      outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
  }

  /**
   * A tolerance of 3 per channel absorbs JPEG loss and rounding in the filter arithmetic.
   */
  private fun assertChannel(expected: Double, actual: Int) =
      assertEquals(expected, actual.toDouble(), 3.0)

  @Test
  fun appliesBrightnessThenContrastThenSaturationAndWritesJpeg() {
    val input = imageFile(Color.rgb(100, 120, 140))
    val promise = RecordingPromise()

    filters.applyFilters("file://${input.absolutePath}", 0.1f, 0.5f, 0.5f, promise)

    // single() fails if the module settled twice or not at all, so this also checks for exactly
    // one settlement.
    val path = promise.settlements.single().let { (kind, value) ->
      assertEquals("resolve", kind)
      value as String
    }
    // The output must be a file URI inside the app cache directory and end in .jpg.
    assertTrue(path.startsWith("file://${host.context.cacheDir.absolutePath}/"))
    assertTrue(path.endsWith(".jpg"))
    val output = BitmapFactory.decodeFile(path.removePrefix("file://"))
    assertEquals(8, output.width)
    // Brightness 0.1 adds 25.5: (125.5, 145.5, 165.5). Contrast 0.5 scales by 1.5 around 127.5:
    // (124.5, 154.5, 184.5). Saturation 0.5 moves halfway to the luminance 150.27.
    val pixel = output.getPixel(4, 4)
    // Red: 124.5 + 0.5 × (150.27 − 124.5) ≈ 137.4. Green, 154.5 → 152.4, and blue, 184.5 → 167.4,
    // follow the same way.
    assertChannel(137.4, Color.red(pixel))
    assertChannel(152.4, Color.green(pixel))
    assertChannel(167.4, Color.blue(pixel))
  }

  @Test
  fun rejectsInputThatIsNoImage() {
    val input = File(host.context.cacheDir, "notes.txt").apply { writeText("no image here") }
    val promise = RecordingPromise()

    filters.applyFilters("file://${input.absolutePath}", 0f, 0f, 1f, promise)

    // RecordingPromise keeps only the code, so this expects one rejection with exactly this code,
    // whatever message or throwable came with it.
    assertEquals(listOf("reject" to "Error applying filters"), promise.settlements)
  }

  @Test
  fun closesTheImageStreamItReads() {
    val uri = Uri.parse("content://photos/1")
    var closed = false
    // A stream over real PNG bytes that notes when close is called.
    val stream = object : ByteArrayInputStream(imageFile(Color.GRAY).readBytes()) {
      override fun close() {
        closed = true
      }
    }
    // Robolectric's content resolver hands out this exact stream for the content URI, so the
    // module must read through it.
    shadowOf(host.context.contentResolver).registerInputStream(uri, stream)

    filters.applyFilters(uri.toString(), 0f, 0f, 1f, RecordingPromise())

    // Checked directly after the call, so the stream must already be closed when applyFilters
    // returns.
    assertTrue(closed)
  }
}
