package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

/**
 * Counts the thread context elements: yields 0 when there is none, the element itself
 * when there is exactly one, and their count otherwise.
 */
internal object ThreadCountFolder: Function2<Any, CoroutineContext.Element, Any> {
  public override fun invoke(countOrElement: Any, element: CoroutineContext.Element): Any = if (element is ThreadContextElement<*>) {
    // An element kept from the first match is not an Int and counts as one, so the second match
    // gives 2.
    val count = countOrElement as? Int ?: 1
    if (count == 0) element else count + 1 
  } else {
    countOrElement
  }
}
