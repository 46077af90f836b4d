package ly.img.android.sdk.config

import java.io.IOException

enum class TintMode {
    NONE, SOLID, COLORIZED, ADJUSTMENTS;

    /**
     * ADJUSTMENTS serializes to null, so callers must handle a null result, even though forValue
     * accepts "adjustments".
     */
    fun toValue()= when(this) {
        NONE ->  "none"
        SOLID ->  "solid"
        COLORIZED ->  "colorized"
        ADJUSTMENTS ->  null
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
