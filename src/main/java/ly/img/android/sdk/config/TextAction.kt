package ly.img.android.sdk.config

import java.io.IOException

/**
 * Each constant carries its exact serialized string.
 */
enum class TextAction
/**
 *
 * @param value the value to serialize.
 */
(
    private val value: String
) {
    ALIGNMENT("alignment"), BACKGROUNDCOLOR("backgroundcolor"), COLOR("color"), FONT("font"), DURATION("duration");

    /**
     *
     * Returns the string value of this enum.
     *
     * @return the serialized value
     */
    fun toValue(): String {
        return value
    }

    companion object {

        /**
         *
         * Factory method to create the according enum type.
         *
         * @param jsonValue the value to deserialize.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(jsonValue: String): TextAction {
            // The match is exact and case-sensitive. Any unmatched string, including an empty one,
            // throws IOException.
            for (action in values()) {
                if (action.value == jsonValue) {
                    return action
                }
            }

            throw IOException("Cannot deserialize TextAction")
        }
    }
}
