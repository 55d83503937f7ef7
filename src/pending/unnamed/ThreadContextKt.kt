package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

public val noThreadElements: ConditionSymbol = ConditionSymbol("NO_THREAD_ELEMENTS")

public val threadCountFolder: Function2<Any, CoroutineContext.Element, Any> = ThreadCountFolder

public val threadElementFolder: Function2<ThreadContextElement<*>?, CoroutineContext.Element, ThreadContextElement<*>?> = ThreadElementFolder

internal val threadStateFolder: Function2<ThreadContextStack<Any?>, CoroutineContext.Element, ThreadContextStack<Any?>> = ThreadStateFolder

public fun restoreThreadContext(context: CoroutineContext, oldState: Any?): Unit {
  // The sentinel comes from updateThreadContext when the context has no thread elements, so there
  // is nothing to restore.
  if (oldState === noThreadElements) return 
   if (oldState is ThreadContextStack<*>) {
    (oldState).restore(context)
    return
  }
  (context.fold<ThreadContextElement<*>?>(null, threadElementFolder) as ThreadContextElement<Any?>).restoreThreadContext(context, oldState)
}

public fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? {
  var state = countOrElement
  if (state == null) state = context.countThreadElements()
  // A zero count returns the sentinel, so the restore call does nothing.
  if (state === 0) return noThreadElements 
   // An Int means two or more elements; a single element is returned by the counter itself.
   if (state is Int) {
    return context.fold(ThreadContextStack(context, state), threadStateFolder)
  }
  return (state as ThreadContextElement<Any?>).updateThreadContext(context)
}

fun CoroutineContext.countThreadElements(): Any = fold(0, threadCountFolder)
