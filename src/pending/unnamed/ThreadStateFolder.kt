/*
 * For each ThreadContextElement, calls updateThreadContext with the stack's context and pushes the
 * element with the returned state. Other elements leave the stack unchanged.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal object ThreadStateFolder: Function2<ThreadContextStack<Any?>, CoroutineContext.Element, ThreadContextStack<Any?>> {
  public override fun invoke(state: ThreadContextStack<Any?>, element: CoroutineContext.Element): ThreadContextStack<Any?> {
    if (element is ThreadContextElement<*>) {
      state.push(element as ThreadContextElement<Any?>, (element).updateThreadContext(state.context))
    }
    return state
  }
}
