package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/**
 * Runs this block with [receiver] right away in the current thread, using the thread context of
 * [completion], and resumes [completion] with the result unless the block suspended.
 */
fun <R, T> (suspend R.() -> T).runCoroutine(
    receiver: R,
    completion: Continuation<T>
)
{
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The context is installed only for the synchronous call and is restored even if the block
        // throws.
        val oldValue = updateThreadContext(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A synchronous throw is delivered to the completion, not the caller.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes the completion itself later, so resuming here would resume it
    // twice.
    if (value !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

/**
 * Invokes [block] with [receiver] without dispatching and completes this coroutine with its result.
 *
 * @return either [COROUTINE_SUSPENDED] or the unwrapped final state.
 */
fun <T, R> CoroutineInvoker<T>.invokeUndispatched(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        HandledResult(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = completeOnce(result)
    // Children are still running, so the final state arrives later.
    if (state === WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is HandledResult) throw state.cause
    return unwrapState(state)
}

/**
 * Like [invokeUndispatched], but a [ScopeCancellationException] raised by this very coroutine
 * does not fail the call: the block's own result is returned instead.
 */
fun <T, R> CoroutineInvoker<T>.invokeUndispatchedWithCancellation(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    val result = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        HandledResult(e)
    }
    if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
    val state = completeOnce(result)
    if (state === WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (state is HandledResult) {
        val cause = state.cause
        // Only a cancellation raised by this coroutine is absorbed; any other failure propagates.
        if (cause !is ScopeCancellationException || cause.coroutine !== this) {
            throw cause
        }
        // If the block itself threw, that error wins; otherwise its plain return value is
        // returned.
        if (result is HandledResult) {
            throw result.cause
        }
        return result
    }
    return unwrapState(state)
}
