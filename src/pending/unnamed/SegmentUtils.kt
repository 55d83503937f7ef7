/*
 * Casts a value to ah0 unless it is SentinelHolder's closed marker, in which case it throws
 * IllegalStateException.
 */
package unnamed

object SegmentUtils {

    fun identity(value: Any?): Any? = value

    fun Any?.toSegment(): ah0 =
            if (isEmpty) throw IllegalStateException("Does not contain segment") else this as ah0

    val Any?.isEmpty: Boolean get() = this === SentinelHolder.closedMarker()
}
