/*
 * Converts tint modes to and from lower-case strings. forValue is the inverse of toValue and
 * throws IOException for any other string, including a different casing.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class TintMode {
    NONE, SOLID, COLORIZED, ADJUSTMENTS;

    fun toValue()= when(this) {
        NONE ->  "none"
        SOLID ->  "solid"
        COLORIZED ->  "colorized"
        ADJUSTMENTS ->  "adjustments"
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value:String) = when (value) {
            "none" -> NONE
            "solid" -> SOLID
            "colorized" -> COLORIZED
            "adjustments" -> ADJUSTMENTS
            else -> throw IOException("Cannot deserialize TintMode")
        }
    }
}
