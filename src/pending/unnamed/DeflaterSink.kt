/*
 * Compresses bytes written to it with a Deflater and appends the output to the sink's buffer.
 * write feeds each source head segment straight to the deflater, flush forces a sync flush so the
 * output so far can be decoded, and close finishes the stream, ends the deflater and closes the
 * sink.
 */
package unnamed

import java.io.IOException
import java.util.zip.Deflater

class DeflaterSink  : vk0 {

    val sink: Jd
    val deflater: Deflater
    var closed: Boolean = false
    constructor(sink: Jd, deflater: Deflater) {
        this.sink = sink
        this.deflater = deflater
    }
    constructor(sink: vk0, deflater: Deflater) : this(g30.c(sink), deflater) {
    }
    override fun write(source: Ad, byteCount: Long) {
        e.b(source.size(), 0L, byteCount)
        var remaining = byteCount
        while (remaining > 0) {
            // Share bytes from the head segment of 'source' with the deflater.
            val head = source.i!!
            // At most one segment is deflated per pass: 10000 bytes with 8192 readable in the head
            // give 8192, then 1808 from the next segment.
            val toDeflate = Math.min(remaining, (head.c - head.b).toLong()).toInt()
            deflater.setInput(head.a, head.b, toDeflate)
    
            // Deflate those bytes into sink.
            deflate(false)
    
            // Mark those bytes as read.
            source.c1(source.size() - toDeflate)
            head.b += toDeflate
            // A fully read head is unlinked from source so the next pass reads from the following
            // segment.
            if (head.b == head.c) {
                source.i = head.b()
                dh0.b(head)
            }
    
            remaining -= toDeflate
        }
    }
    
    fun deflate(syncFlush: Boolean) {
        // Fills writable segments of the sink's buffer until the deflater needs more input.
        val buffer = sink.a()
        while (true) {
            val s: Zg0 = buffer.f1(1)
            val deflated: Int
            try {
                if (syncFlush) {
                    // Output fills the free space of the segment past s.c, up to offset 8192.
                    deflated = deflater.deflate(
                        s.a, s.c, 8192 - s.c,
                        Deflater.SYNC_FLUSH
                    )
                } else {
                    deflated = deflater.deflate(
                        s.a, s.c,
                        8192 - s.c
                    )
                }
            } catch (e: NullPointerException) {
                throw IOException("Deflater already closed", e)
            }
    
            // Zero output with input still pending loops again; the loop ends only when the
            // deflater asks for more input.
            if (deflated > 0) {
                s.c += deflated
                buffer.c1(buffer.size() + deflated)
                sink.C()
            } else if (deflater.needsInput()) {
                // A segment that received no output is released so no empty segment stays in the
                // buffer.
                if (s.b == s.c) {
                    buffer.i = s.b()
                    dh0.b(s)
                }
                return
            }
        }
    }
    
    fun finishDeflate() {
        deflater.finish()
        deflate(false)
    }
    
    override fun flush() {
        deflate(true)
        sink.flush()
    }
    
    override fun close() {
        // A second close does nothing, even if the first one threw.
        if (closed) return
    
        var thrown: Throwable? = null
        try {
            finishDeflate()
        } catch (e: Throwable) {
            thrown = e
        }
    
        try {
            deflater.end()
        } catch (e: Throwable) {
            if (thrown == null) thrown = e
        }
    
        try {
            sink.close()
        } catch (e: Throwable) {
            if (thrown == null) thrown = e
        }
    
        closed = true
    
        // All three steps are tried; the first failure among them is rethrown after closed is set.
        if (thrown != null) throw thrown
    }
    
    override fun timeout(): Gr0 {
        return sink.timeout()
    }
    
    override fun toString(): String {
        return "DeflaterSink($sink)"
    }
}
