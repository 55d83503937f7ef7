/*
 * Adapts a java.io.InputStream to the Source interface by reading straight into the tail segment
 * of a Buffer, and checks the timeout before each read.
 */
package unnamed

import java.io.IOException
import java.io.InputStream

internal open class InputStreamSource(
    private val input: InputStream,
    private val timeout: Timeout,
) : Source {
    override fun read(sink: Buffer, byteCount: Long): Long {
        if (byteCount == 0L) return 0
        require(byteCount >= 0) { "byteCount < 0: $byteCount" }
        try {
            timeout.throwIfReached()
            val tail = sink.writableSegment(1)
            // Copies at most what fits in the rest of one 8192-byte segment, so one call never
            // spans segments.
            val maxToCopy = minOf(byteCount, 8192L - tail.limit).toInt()
            val bytesRead = input.read(tail.data, tail.limit, maxToCopy)
            if (bytesRead == -1) {
                // An empty tail is detached and handed back to SegmentPool, so the buffer keeps no
                // empty segment.
                if (tail.pos == tail.limit) {
                    sink.head = tail.pop()
                    SegmentPool.recycle(tail)
                }
                return -1L
            }
            tail.limit += bytesRead
            sink.size += bytesRead.toLong()
            return bytesRead.toLong()
        } catch (e: AssertionError) {
            // AssertionErrors that isIoFailure accepts are rethrown as IOException; all others
            // propagate unchanged.
            if (isIoFailure(e)) throw IOException(e)
            throw e
        }
    }

    override fun timeout() = timeout

    override fun close() = input.close()

    override fun toString() = "source($input)"
}
