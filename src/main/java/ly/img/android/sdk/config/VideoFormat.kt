/*
 * Converts container formats to and from MIME type strings, for example VIDEO_MP4 to "video/mp4".
 * forValue accepts only those two exact strings and throws IOException otherwise.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class VideoFormat {

        /**
         *
         * MP4 container format.
         */
        VIDEO_MP4,

        /**
         *
         * QuickTime container format.
         */
    VIDEO_QUICKTIME;

    /**
     * Each constant maps to one string, the same one that forValue accepts.
     */
    fun toValue() = when(this) {
        VIDEO_MP4 ->  "video/mp4"
        VIDEO_QUICKTIME ->  "video/quicktime"
    }

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value:String) = when (value) {
            "video/mp4" -> VIDEO_MP4
            "video/quicktime" -> VIDEO_QUICKTIME
            else -> throw IOException("Cannot deserialize VideoFormat")
        }
    }
}
