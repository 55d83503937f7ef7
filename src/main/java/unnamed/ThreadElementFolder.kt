package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Finds the first thread context element in the coroutine context.
 */
internal object ThreadElementFolder: Function2<ThreadContextElement<*>?, CoroutineContext.Element, ThreadContextElement<*>?> {
  /**
   * Once an element is held it is kept, so later elements never replace the first match.
   */
  public override fun invoke(lastElement: ThreadContextElement<*>?, element: CoroutineContext.Element): ThreadContextElement<*>? = if (lastElement != null) lastElement else element as? ThreadContextElement<*>
}
