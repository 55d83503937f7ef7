package unnamed

import kotlin.coroutines.coroutineContext

/**
 * Base class for flows that collect through a [SafeCollector] bound to the caller's context.
 */
internal abstract class AbstractCollector<out T>: Flow<T> {
    public final override suspend fun collect(collector: FlowCollector<T>) {
        // The SafeCollector is bound to the context of the collecting coroutine.
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            collectCore(safeCollector)
        } finally {
            safeCollector.releaseIntercepted()
        }
    }

    /**
     * Collects the values into [collector], the [SafeCollector] wrapping the original one.
     */
    public abstract suspend fun collectCore(collector: FlowCollector<T>)
}
