/*
 * Creates Vi0 instances typed as Set and finishes one by casting it back and calling c(); passing
 * build any other Set throws ClassCastException.
 */
package unnamed

import java.util.Collections

object SetBuilders {

    fun build(builder: Set<Any?>): Set<Any?> = (builder as Vi0).c()

    fun newSetBuilder(): Set<Any?> = Vi0()


    fun newSetBuilderWithCapacity(capacity: Int): Set<Any?> = Vi0(capacity)

    fun singletonSet(element: Any?): Set<Any?> = Collections.singleton(element)
}
