/*
 * Keeps thread context elements and the thread values they replaced in parallel fixed-size arrays,
 * so restore can put each value back in reverse push order.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal class ThreadContextStack<T>(context: CoroutineContext, capacity: Int) {
    @JvmField val context: CoroutineContext = context
    @JvmField val values: kotlin.Array<Any?> = arrayOfNulls<Any>(capacity)
    @JvmField var size: Int = 0
    @JvmField val elements: kotlin.Array<ThreadContextElement<T?>?> = arrayOfNulls<ThreadContextElement<T?>>(capacity)

    /**
     * Writes both arrays at the same index, then advances size. Pushing more than capacity entries
     * throws ArrayIndexOutOfBoundsException.
     */
    fun push(element: ThreadContextElement<T?>, oldValue: T?) {
        var i = this.size
        this.values[i] = oldValue
        this.size = i + 1
        this.elements[i] = element
    }

    /** Restores the saved values, last pushed first. */
    fun restore(context: CoroutineContext) {
        for (e in this.elements.size - 1 downTo 0) {
            this.elements[e]!!.restoreThreadContext(context, this.values[e] as T?)
        }
    }
}
