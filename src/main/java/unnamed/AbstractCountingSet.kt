/*
 * Gives a set whose size is recomputed by the subclass on every read.
 */
package unnamed

import java.util.AbstractSet

abstract class AbstractCountingSet : AbstractSet<Any?>()
{
    abstract fun computeSize(): Int

    final override val size: Int
        get() = computeSize()
}
