/*
 * Returns the java.util.Random stored in its RandomThreadLocal, casting it on every call.
 */
package random

import java.util.Random

internal class ThreadLocalRandomProvider : RandomProvider()  {
    private val threadLocal = RandomThreadLocal()

    override fun getRandom(): Random =  threadLocal.get() as Random
}
