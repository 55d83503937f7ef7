/*
 * Blocks the calling thread until a coroutine completes, running the given event loop's work on
 * that thread in the meantime and parking between events. unparkWaiter wakes the parked thread
 * when completion comes from another thread. joinBlocking therefore has to run on blockingThread,
 * because LockSupport.parkNanos parks the current thread.
 */
package unnamed

import java.util.concurrent.locks.LockSupport

internal class BlockingCoroutine<T>(
    parentContext: CoroutineContext,
    private val blockingThread: Thread,
    private val eventLoop: EventLoop?,
) : CoroutineState(parentContext, true, true) {
    override val isScopedCoroutine: Boolean
        get() {
            return true
        }

    override fun unparkWaiter(value: Any?) {
        if (Thread.currentThread() != blockingThread) {
            ThreadLocalEventLoop.tick()
            LockSupport.unpark(blockingThread)
        }
    }

    fun joinBlocking(): T {
        ThreadLocalEventLoop.tick()
        try {
            eventLoop?.incrementUseCount()
            try {
                while (true) {
                    // An interrupt cancels the coroutine and surfaces as InterruptedException
                    // instead of continuing to wait.
                    if (Thread.interrupted()) {
                        val interrupted = InterruptedException()
                        cancelCoroutine(interrupted)
                        throw interrupted
                    }

                    val parkNanos = eventLoop?.processNextEvent() ?: Long.MAX_VALUE

                    // Checked after processing an event, because that event may have completed the
                    // coroutine; without an event loop the thread parks until it is unparked.
                    if (isCompleted) {
                        break
                    }

                    ThreadLocalEventLoop.tick()
                    LockSupport.parkNanos(this, parkNanos)
                }
            } finally {
                eventLoop?.decrementUseCount()
            }
        } finally {
            ThreadLocalEventLoop.tick()
        }

        val result = unboxState(state)
        if (result is ExceptionalState) {
            throw result.cause
        } else {
            @Suppress("UNCHECKED_CAST")
            return result as T
        }
    }
}
