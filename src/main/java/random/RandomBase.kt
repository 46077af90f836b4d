/*
 * Defines a random generator in terms of nextBits, nextInt and nextLong, and builds a ranged
 * nextLong on top of them. The Default companion overrides all four methods, including the ranged
 * one, by forwarding each call to the generator returned by PlatformRandomProvider.
 */
package random

import java.io.Serializable
import platform.PlatformRandomProvider

/**
 * Base class of the random number generators, with a [Default] instance.
 */
public abstract class RandomBase {

    public abstract fun nextBits(bitCount: Int): Int
    public abstract fun nextLong() : Long;
    public abstract fun nextInt() : Int;
    public open fun nextLong(from : Long, until: Long) : Long {
        checkRange(from, until)

        val diff = until - from
        val n: Long
        if (diff > 0) {
            // A power-of-two span is filled with whole random bits. It uses the low word when that
            // word holds the bit; otherwise it combines the high word with a full nextInt.
            if (diff and -diff == diff) { // diff is a power of 2
                val diffLower = diff.toInt()
                val diffUpper = (diff ushr 32).toInt()
                n = when {
                    diffLower != 0 -> nextBits(checkBits(diffLower)).toUInt().toULong()
                    diffUpper != 1 -> (nextBits(checkBits(diffUpper)).toULong() shl 32) + nextInt().toUInt()
                    else -> nextInt().toUInt().toULong()
                }.toLong()
                return from + n
            } else {
                while (true) {
                    // The sign bit is dropped so that bits is non-negative. A sum that overflows
                    // to a negative value marks bits as lying in the final partial block, which is
                    // rejected so every value stays equally likely. For example, with diff 3, bits
                    // is kept only if bits - bits%3 + 2 fits in a Long.
                    val bits = nextLong().ushr(1)
                    val value = bits % diff
                    if (bits - value + (diff - 1) >= 0)
                        return from + value
                }
            }
        } else {
            // A span too wide for Long shows up here as a non-positive diff. Full-range draws then
            // repeat until one falls within [from, until).
            while (true) {
                val bits = nextLong()
                if (bits in from until until)
                    return bits
            }
        }
    }

    /**
     * The default random number generator; every call is delegated to the platform implementation.
     */
    public companion object Default : RandomBase(), Serializable {
        private val implementation = PlatformRandomProvider.getRandom()
        override fun nextBits(bitCount: Int): Int {
            return implementation.nextBits(bitCount)
        }

        override fun nextInt(): Int {
            return implementation.nextInt()
        }

        override fun nextLong(): Long {
            return implementation.nextLong()
        }

        override fun nextLong(from: Long, until: Long): Long {
            return implementation.nextLong(from, until)
        }

    }

}
