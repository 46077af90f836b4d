package ly.img.android.sdk.config

import android.net.Uri

/**
 * AssetURI
 *
 * holds an uri
 */
class AssetURI {
  /**
   * The uri under which is stored the asset
   */
  var uri: Uri? = null

  /**
   * this is used to set the uri from a raw text value
   */
  fun parseRaw(value: String) {
    // Replaces any earlier uri with the result of ConfigLoader.parseUri.
    uri = ConfigLoader.parseUri(value)
  }

}
