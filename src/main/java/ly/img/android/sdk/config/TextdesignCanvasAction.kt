/*
 * Maps each text design canvas action to its lower-case string and back. toValue and forValue
 * mirror each other, so forValue(x.toValue()) returns x for every constant.
 */
package ly.img.android.sdk.config

import java.io.IOException

enum class TextdesignCanvasAction {
    ADD, BRINGTOFRONT, DELETE, INVERT, REDO, UNDO;


    fun toValue() = when(this) {
        ADD ->  "add"
        BRINGTOFRONT ->  "bringtofront"
        DELETE ->  "delete"
        INVERT ->  "invert"
        REDO ->  "redo"
        UNDO ->  "undo"
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Undo" throws IOException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun forValue(value:String) = when (value) {
            "add" -> ADD
            "bringtofront" -> BRINGTOFRONT
            "delete" -> DELETE
            "invert" -> INVERT
            "redo" -> REDO
            "undo" -> UNDO
            else -> throw IOException("Cannot deserialize TextdesignCanvasAction")
        }
    }
}
