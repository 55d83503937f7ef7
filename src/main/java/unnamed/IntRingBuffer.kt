/*
 * Growable FIFO queue of ints in an array whose length is a power of two. head is the next slot to
 * read and tail the next slot to write, and both wrap by masking. push grows the array as soon as
 * a write fills the last free slot, so head == tail always means empty.
 */
package unnamed

class IntRingBuffer(initialCapacity: Int = 8) {
    private var elements: IntArray
    private var head = 0
    /**
     * Capacity minus one; with capacity 8 the mask is 7, so index (7 + 1) and 7 wraps to 0.
     */
    private var mask: Int
    private var tail = 0

    fun isEmpty(): Boolean {
        return head == tail
    }

    fun pop(): Int {
        if (isEmpty()) {
            throw ArrayIndexOutOfBoundsException()
        }
        val element = elements[head]
        head = (head + 1) and mask
        return element
    }

    fun push(element: Int) {
        elements[tail] = element
        tail = (tail + 1) and mask
        if (tail == head) {
            grow()
        }
    }

    init {
        if (initialCapacity < 1) {
            throw IllegalArgumentException("capacity must be >= 1")
        }
        if (initialCapacity <= 1073741824) {
            // Round up to a power of two so indices can wrap with the mask.
            val capacity = if (Integer.bitCount(initialCapacity) != 1) Integer.highestOneBit(initialCapacity - 1) shl 1 else initialCapacity
            mask = capacity - 1
            elements = IntArray(capacity)
        } else {
            throw IllegalArgumentException("capacity must be <= 2^30")
        }
    }

    fun clear() {
        // Drops every element by moving tail onto head; the old values stay in the array.
        tail = head
    }

    private fun grow() {
        val oldElements = elements
        val length = oldElements.size
        val oldHead = head
        val headSegment = length - oldHead
        val newLength = length shl 1
        // Doubling a length of 2^30 overflows to a negative Int, which is how the size limit is
        // caught.
        if (newLength >= 0) {
            val newElements = IntArray(newLength)
            // Unrolls the full buffer into read order: with length 4 and head 2, slots 2..3 go to
            // 0..1, then slots 0..1 go to 2..3, and tail becomes 4.
            oldElements.copyInto(newElements, 0, oldHead, length)
            elements.copyInto(newElements, headSegment, 0, head)
            elements = newElements
            head = 0
            tail = length
            mask = newLength - 1
            return
        }
        throw RuntimeException("Max array capacity exceeded")
    }
}
