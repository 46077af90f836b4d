/*
 * Tests both entry points of StyleTransferImageDecoder on generated PNGs that are red left of the
 * middle column and blue from it onwards. decodeBitmap is checked with a largest-side limit, and
 * decodeCropRegion with a rectangle given in full-resolution pixels.
 */
package com.talnotor.apps.deepart

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StyleTransferImageDecoderTest {
  /** A PNG whose left half is red and right half blue. */
  private fun image(width: Int, height: Int): String {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (x in 0 until width) for (y in 0 until height) {
      // For width 400 the split falls at x = 200, so column 199 is red and column 200 is blue.
      bitmap.setPixel(x, y, if (x < width / 2) Color.RED else Color.BLUE)
    }
    val file = File(RuntimeEnvironment.getApplication().cacheDir, "image-${width}x$height.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.absolutePath
  }

  private fun Bitmap.size() = width to height

  @Test
  fun scalesDownToTheLargestSideOnlyWhenLarger() {
    // 400x200 with a limit of 100 must shrink by 4 to 100x50, keeping the 2:1 shape, while 30x60
    // already fits and stays unscaled.
    assertEquals(100 to 50, StyleTransferImageDecoder.decodeBitmap(image(400, 200), 100).size())
    assertEquals(30 to 60, StyleTransferImageDecoder.decodeBitmap(image(30, 60), 100).size())
  }

  @Test
  fun cropsAtFullResolution() {
    // Rect(190, 10, 210, 20) covers x 190..209 and y 10..19, a 20x10 crop. Crop x 9 maps to source
    // column 199 (red) and x 10 to column 200 (blue), so any scaling or offset would break the
    // colour checks.
    val crop = StyleTransferImageDecoder.decodeCropRegion(image(400, 200), Rect(190, 10, 210, 20))

    assertEquals(20 to 10, crop.size())
    assertEquals(Color.RED, crop.getPixel(9, 5))
    assertEquals(Color.BLUE, crop.getPixel(10, 5))
  }
}
