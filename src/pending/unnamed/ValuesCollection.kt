/*
 * Presents the values of a BackingMap as a collection view. Size, lookup, iteration and single
 * removal go to the map, and additions are refused.
 */
package unnamed

import java.util.AbstractCollection

internal class ValuesCollection(
    private val backing: BackingMap
) : AbstractCollection<Any?>() {

    override val size: Int
        get() = backing.size

    override fun clear() {
        backing.clear()
    }

    override fun contains(element: Any?): Boolean = backing.containsValue(element)

    override fun isEmpty(): Boolean = backing.isEmpty()

    override fun iterator(): MutableIterator<Any?> = backing.valuesIterator()

    override fun remove(element: Any?): Boolean = backing.removeValue(element)

    /**
     * checkIsMutable runs before the inherited bulk removal, which walks iterator() and removes
     * each match through it.
     */
    override fun removeAll(elements: Collection<Any?>): Boolean {
        backing.checkIsMutable()
        return super.removeAll(elements)
    }

    override fun retainAll(elements: Collection<Any?>): Boolean {
        backing.checkIsMutable()
        return super.retainAll(elements)
    }

    override fun add(element: Any?): Boolean = throw UnsupportedOperationException()
    override fun addAll(elements: Collection<Any?>): Boolean = throw UnsupportedOperationException()
}
