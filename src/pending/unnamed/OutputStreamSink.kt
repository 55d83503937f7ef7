package unnamed

import java.io.OutputStream

class OutputStreamSink(out: OutputStream, timeout: Timeout) : Sink {

	/** This sink's current `timeout`.  */
	private val timeout: Timeout

	/** The output stream to which data will be piped.  */
	private val out: OutputStream

	/** Returns this sink's current `timeout`.  */
	override fun timeout(): Timeout {
		return timeout
	}

	/**
	 * Pushes all buffered bytes to their final destination.
	 */
	override fun flush() {
		out.flush()
	}

	/**
	 * Writes at most one segment per pass. For example, with a 300-byte head and byteCount 1000,
	 * it writes 300, pops that segment and continues with 700.
	 */
	override fun write(source: Buffer, byteCount: Long) {
		// Throws before writing anything unless byteCount lies within 0..source.size.
		checkOffsetAndCount(source.size, 0, byteCount)
		var byteCount = byteCount
		while (byteCount > 0) {
			// Checked between segments only, not during a blocking write.
			timeout.throwIfReached()
			val head: Segment? = source.head
			val toCopy = Math.min(byteCount, (head!!.limit - head.pos).toLong()).toInt()
			out.write(head.data, head.pos, toCopy)
			head.pos += toCopy
			byteCount -= toCopy.toLong()
			source.size -= toCopy
			// A drained segment is unlinked and pooled, and a partly read one stays as head.
			if (head.pos == head.limit) {
				source.head = head.pop()
				SegmentPool.recycle(head)
			}
		}
	}

	override fun close() {
		out.close()
	}

	override fun toString(): String {
		return "sink($out)"
	}

	init {
		this.out = out
		this.timeout = timeout
	}
}
