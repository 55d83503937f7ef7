package unnamed

/** Bytes from start up to, not including, end. */
data class ByteRange(val start: Long, val end: Long) {
    val length: Long get() = end - start
}

/** Bytes from start to end, both included, as HTTP ranges count them. */
data class InclusiveByteRange(val start: Long, val end: Long) {
    val length: Long get() = end - start + 1

    fun intersect(other: InclusiveByteRange): InclusiveByteRange? =
        InclusiveByteRange(maxOf(start, other.start), minOf(end, other.end)).takeIf { it.start <= it.end }
}

data class CachedSegment(val resource: CacheResource, val resourceRange: InclusiveByteRange, val range: InclusiveByteRange)

sealed class RangePlan {
    data class Fetch(val range: InclusiveByteRange) : RangePlan()
    data class Cached(val segment: CachedSegment) : RangePlan()
}

object HeaderParser {
    class ContentRange(val range: InclusiveByteRange, val totalLength: Long)

    /** A `Range: bytes=` request: first-last, first- or the last suffix bytes. */
    class RangeRequest(val first: Long?, val last: Long?) {
        /** The bytes it asks of a body of total bytes (0 or less: unknown), or null if none fit. */
        fun resolve(total: Long): InclusiveByteRange? {
            val known = total > 0
            val range = when {
                first == null -> if (known && last != null) InclusiveByteRange(maxOf(0L, total - last), total - 1) else return null
                last == null -> if (known) InclusiveByteRange(first, total - 1) else return null
                else -> InclusiveByteRange(first, if (known) minOf(last, total - 1) else last)
            }
            return range.takeIf { it.start <= it.end }
        }
    }

    /** "bytes 0-99/1000" gives 0-99 of 1000; a missing or unknown total gives null. */
    fun parseContentRange(value: String?): ContentRange? {
        val match = Regex("""^\s*bytes\s+(\d+)-(\d+)/(\d+)\s*$""", RegexOption.IGNORE_CASE).find(value ?: return null) ?: return null
        val (start, end, total) = match.destructured.toList().map { it.toLongOrNull() ?: return null }
        return ContentRange(InclusiveByteRange(start, end), total).takeIf { start <= end && end < total }
    }

    fun parseRange(value: String): RangeRequest? {
        val match = Regex("""^\s*bytes=(\d*)-(\d*)\s*$""", RegexOption.IGNORE_CASE).find(value) ?: return null
        val (first, last) = match.destructured
        if (first.isEmpty() && last.isEmpty()) return null
        return RangeRequest(first.toLongOrNull(), last.toLongOrNull())
    }
}
