/*
 * Binary search over a sorted IntArray range, used to locate a segment index from an offset.
 */
package unnamed

object BinarySearch {
    fun IntArray.binarySearch(value: Int, fromIndex: Int, toIndex: Int): Int {
        var low = fromIndex
        var high = toIndex - 1
        while (low <= high) {
            // Infix ushr binds looser than +, so this is (low + high) ushr 1; the unsigned shift
            // keeps the midpoint correct even when the sum overflows Int.
            val mid = low + high ushr 1
            val midVal = get(mid)
            when {
                midVal < value -> low = mid + 1
                midVal > value -> high = mid - 1
                else -> return mid
            }
        }
        // On a miss the result is -(insertion point + 1), which is always negative.
        return -(low + 1)
    }
    fun binarySearchSegment(segment: SegmentArray, offset: Int): Int {
        val result = segment.offsets().binarySearch(offset + 1, 0, segment.segments().size)
        // Searches offset + 1 over the first segments().size offsets. With offsets [0, 10, 20],
        // offset 9 finds 10 at index 1; offset 10 misses 11, giving -3, and inv() turns that into
        // 2.
        return if (result >= 0) result else result.inv()
    }
}
