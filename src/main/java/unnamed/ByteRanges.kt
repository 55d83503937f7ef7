package unnamed

/** Bytes from start up to, not including, end. */
data class ByteRange(val start: Long, val end: Long) {
    val length: Long get() = end - start
}

/** Bytes from start to end, both included, as HTTP ranges count them. */
data class ByteRange2(val start: Long, val end: Long) {
    val length: Long get() = end - start + 1

    fun intersect(other: ByteRange2): ByteRange2? =
        ByteRange2(maxOf(start, other.start), minOf(end, other.end)).takeIf { it.start <= it.end }
}

data class CachedSegment(val resource: CacheResource, val resourceRange: ByteRange2, val range: ByteRange2)

sealed class RangePlan {
    data class Fetch(val range: ByteRange2) : RangePlan()
    data class Cached(val segment: CachedSegment) : RangePlan()
}

object HeaderParser {
    class ContentRange(val range: ByteRange2, val totalLength: Long)

    /** A `Range: bytes=` request: first-last, first- or the last suffix bytes. */
    class RangeRequest(val first: Long?, val last: Long?) {
        /** The bytes it asks of a body of total bytes (0 or less: unknown), or null if none fit. */
        fun resolve(total: Long): ByteRange2? {
            val known = total > 0
            val range = when {
                first == null -> if (known && last != null) ByteRange2(maxOf(0L, total - last), total - 1) else return null
                last == null -> if (known) ByteRange2(first, total - 1) else return null
                else -> ByteRange2(first, if (known) minOf(last, total - 1) else last)
            }
            return range.takeIf { it.start <= it.end }
        }
    }

    /** "bytes 0-99/1000" gives 0-99 of 1000; a missing or unknown total gives null. */
    fun parseContentRange(value: String?): ContentRange? {
        val match = Regex("""^\s*bytes\s+(\d+)-(\d+)/(\d+)\s*$""", RegexOption.IGNORE_CASE).find(value ?: return null) ?: return null
        val (start, end, total) = match.destructured.toList().map { it.toLongOrNull() ?: return null }
        return ContentRange(ByteRange2(start, end), total).takeIf { start <= end && end < total }
    }

    fun parseRange(value: String): RangeRequest? {
        val match = Regex("""^\s*bytes=(\d*)-(\d*)\s*$""", RegexOption.IGNORE_CASE).find(value) ?: return null
        val (first, last) = match.destructured
        if (first.isEmpty() && last.isEmpty()) return null
        return RangeRequest(first.toLongOrNull(), last.toLongOrNull())
    }
}
