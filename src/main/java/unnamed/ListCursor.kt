/*
 * Iterates positions 0 until size via the abstract get; remove deletes the last returned element
 * and shrinks size so no element is skipped.
 */
package unnamed

/**
 * Mutable iterator driven by the index-based [get] and [removeAt] functions.
 */
abstract class ListCursor(var size: Int) : MutableIterator<Any?> {

    var index: Int = 0
    var canRemove: Boolean = false

    abstract operator fun get(index: Int): Any?
    abstract fun removeAt(index: Int)

    override fun hasNext() = index < size

    override fun next(): Any? {
        if (!hasNext()) throw NoSuchElementException()
        val next = get(index++)
        canRemove = true
        return next
    }

    override fun remove() {
        if (!canRemove) throw IllegalStateException("Call next() before removing an element.")
        // next() already advanced index, so the element just returned sits at index minus one.
        removeAt(--index)
        size--
        canRemove = false
    }
}
