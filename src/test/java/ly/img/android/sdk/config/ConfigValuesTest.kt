/*
 * Checks the config enums' string mapping in both directions and AssetURI's parsing of raw text.
 * For each enum, every constant must round-trip through toValue and forValue, while strings that
 * name no mapped value must make forValue throw IOException.
 */
package ly.img.android.sdk.config

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigValuesTest {
  private fun <E : Enum<E>> assertRoundTrip(values: Array<E>, toValue: (E) -> String, forValue: (String) -> E) {
    for (value in values) {
      assertEquals(value, forValue(toValue(value)))
    }
    // A constant's Kotlin name differs from its mapped string (HEVC against hevc), so forValue
    // must refuse it; only the mapped strings count.
    for (unknown in listOf("", "unknown", values.first().name)) {
      assertThrows(IOException::class.java) { forValue(unknown) }
    }
  }

  @Test
  fun enumsMapToTheirStringsAndBackAndRejectUnknownOnes() {
    assertEquals("backgroundcolor", TextAction.BACKGROUNDCOLOR.toValue())
    assertEquals("bringtofront", TextdesignCanvasAction.BRINGTOFRONT.toValue())
    assertEquals("colorized", TintMode.COLORIZED.toValue())
    assertEquals("hevc", VideoCodec.HEVC.toValue())
    assertEquals("video/quicktime", VideoFormat.VIDEO_QUICKTIME.toValue())

    assertRoundTrip(TextAction.values(), TextAction::toValue, TextAction::forValue)
    assertRoundTrip(TextdesignCanvasAction.values(), TextdesignCanvasAction::toValue, TextdesignCanvasAction::forValue)
    assertRoundTrip(TintMode.values(), TintMode::toValue, TintMode::forValue)
    assertRoundTrip(VideoCodec.values(), VideoCodec::toValue, VideoCodec::forValue)
    assertRoundTrip(VideoFormat.values(), VideoFormat::toValue, VideoFormat::forValue)
  }

  @Test
  fun assetUriParsesRawText() {
    val asset = AssetURI()
    // parseRaw fills asset.uri from the text, and Android's Uri parsing yields the scheme file and
    // the path after the empty authority.
    asset.parseRaw("file:///android_asset/stickers/star.png")
    assertEquals("file", asset.uri?.scheme)
    assertEquals("/android_asset/stickers/star.png", asset.uri?.path)
  }
}
