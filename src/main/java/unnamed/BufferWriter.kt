/*
 * Collects bytes in a fixed buffer and passes each full buffer, or the remainder on flush, to a
 * SinkWriter with the stream position where that batch starts, then advances the position by the
 * batch size.
 */
package unnamed

import kotlin.math.min

class BufferWriter(
    bufferSize: Int,
    private var position: Long,
    private val writer: SinkWriter,
) {
    /**
     * The size is at least 1, so each loop pass in write copies at least one byte.
     */
    private val buffer = ByteArray(bufferSize.coerceAtLeast(1))
    private var count = 0

    fun write(source: ByteArray, byteCount: Int) {
        require(byteCount in 0..source.size)
        var offset = 0
        while (offset < byteCount) {
            val copyCount = min(byteCount - offset, buffer.size - count)
            source.copyInto(buffer, count, offset, offset + copyCount)
            count += copyCount
            if (count == buffer.size) {
                flush()
            }
            offset += copyCount
        }
    }

    fun flush() {
        if (count <= 0) {
            return
        }
        writer(position, buffer, count)
        position += count
        count = 0
    }
}

/** Receives a batch: the position where it starts, the bytes and how many of them count. */
typealias SinkWriter = (position: Long, buffer: ByteArray, count: Int) -> Unit
