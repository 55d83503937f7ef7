package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

internal object ThreadStateFolder: Function2<ThreadContextStack, CoroutineContext.Element, ThreadContextStack> {
  public override fun invoke(state: ThreadContextStack, element: CoroutineContext.Element): ThreadContextStack {
    if (element is ThreadContextElement<*>) {
      // Each element's previous state is pushed right after its update, pairing every saved state
      // with its element.
      state.push(element, (element).updateThreadContext(state.context))
    }
    return state
  }
}
