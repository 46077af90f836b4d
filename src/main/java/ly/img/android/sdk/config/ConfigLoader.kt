package ly.img.android.sdk.config

import android.net.Uri

object ConfigLoader {
  /**
   * Returns the uri that the raw text value names.
   */
  fun parseUri(value: String): Uri = Uri.parse(value)
}
