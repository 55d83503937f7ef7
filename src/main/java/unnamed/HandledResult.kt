/*
 * Wraps a failure cause with a handled flag that flips at most once across threads, using an
 * atomic field updater on the volatile int.
 */
package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater

open class HandledResult  {

    val cause: Throwable
    // Read and updated through handledUpdater, which looks the field up by name.
    @Volatile private var _handled: Int
    constructor(cause: Throwable, handled: Boolean = false) {
        this.cause = cause
        // Stores true as 1 and false as 0.
        this._handled = handled.compareTo(false)
    }
    fun isHandled(): Boolean {
        return handledUpdater.get(this) != 0
    }
    
    /**
     * Returns true only for the caller that changes 0 to 1.
     */
    fun markHandled(): Boolean {
        return handledUpdater.compareAndSet(this, 0, 1)
    }
    
    override fun toString(): String {
        return "${this::class.java.simpleName}[$cause]"
    }

    companion object {
        @JvmField
        val handledUpdater: AtomicIntegerFieldUpdater<HandledResult> =
            AtomicIntegerFieldUpdater.newUpdater(HandledResult::class.java, "_handled")
    }
}
