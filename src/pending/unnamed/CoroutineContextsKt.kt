/*
 * Helpers for merging coroutine contexts and for reporting a resumed continuation to the nearest
 * debug-probe frame up its caller chain.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

internal val CoroutineContext.coroutineName: String?
    get() = null

// Folds to the initial value, so no element is treated as copyable.
internal fun CoroutineContext.hasCopyableElement() =
    fold(false) { flag, _ -> flag }

internal fun CoroutineContext.mergeContexts(
    collectContext: CoroutineContext,
    isNewCoroutine: Boolean
): CoroutineContext {
    val hasElementsLeft = hasCopyableElement()
    val hasElementsRight = collectContext.hasCopyableElement()
    // As hasCopyableElement is written here it returns false for every context, so this branch
    // always runs and yields this + collectContext, where right-hand elements replace left ones
    // with the same key.
    if (!hasElementsLeft && !hasElementsRight) {
        return this + collectContext
    }
    var leftoverContext = collectContext
    val folded = fold<CoroutineContext>(EmptyCoroutineContext) { result, element -> result + element }
    if (hasElementsRight) {
        leftoverContext = leftoverContext.fold<CoroutineContext>(EmptyCoroutineContext) { result, element -> result + element }
    }
    return folded + leftoverContext
}

internal fun CoroutineContext.plusContext(addedContext: CoroutineContext): CoroutineContext {
    if (!addedContext.hasCopyableElement()) return this + addedContext
    return mergeContexts(addedContext, false)
}

/**
 * Combines the scope's context with [context] and adds [Dispatchers.Default]
 * in case no other [ContinuationInterceptor] is present in the result.
 */
internal fun CoroutineScope.newScopeContext(context: CoroutineContext): CoroutineContext {
    val combined = coroutineContext.mergeContexts(context, true)
    // The identity check skips adding when the merged context is Dispatchers.Default itself; any
    // other context without an interceptor gets Default appended.
    return if (combined !== Dispatchers.Default && combined[ContinuationInterceptor] == null)
        combined + Dispatchers.Default else combined
}

internal fun findCallerStackFrame(completion: CoroutineStackFrame): DebugProbeFrame? {
    var frame: CoroutineStackFrame? = completion
    // The walk starts at the caller of completion, so completion itself is never returned; it
    // yields null on a NoopContinuation or at the end of the chain.
    while (true) {
        if (frame is NoopContinuation) return null
        frame = frame?.callerFrame ?: break
        if (frame is DebugProbeFrame) return frame
    }

    return null
}

internal fun notifyResumed(completion: Continuation<*>, context: CoroutineContext, value: Any?): DebugProbeFrame? {
    if (completion !is CoroutineStackFrame) return null

    // Frames are searched only when the context carries a CoroutineId element.
    if (context[CoroutineId] != null) {
        val frame = findCallerStackFrame(completion)
        frame?.onResumed(context, value)
        return frame
    }
    return null
}
