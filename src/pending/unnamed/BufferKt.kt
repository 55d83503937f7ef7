/*
 * Helpers over the segment chain of Buffer: comparing bytes across segment boundaries, reading a
 * line whose terminator position is known, attaching a read-write cursor, and matching the start
 * of the buffer against the trie in Options. Segments form a ring, so reaching the head again
 * marks the end of the data.
 */
package unnamed

internal val HEX_DIGITS: ByteArray =
        ('0'.code.toByte().toInt()..'9'.code.toByte().toInt()).map { it.toByte() }.toByteArray() +
                ('a'.code.toByte().toInt()..'f'.code.toByte().toInt()).map { it.toByte() }.toByteArray()

@PublishedApi
internal fun Buffer.attachUnsafeCursor(unsafeCursor: Buffer.UnsafeCursor): Buffer.UnsafeCursor {
    val cursor = resolveDefaultParameter(unsafeCursor)
    // A cursor can serve only one buffer at a time; attaching it a second time throws
    // IllegalStateException.
    check(cursor.buffer == null) { "already attached to a buffer" }
    cursor.buffer = this
    cursor.readWrite = true
    return cursor
}

/**
 * Compares bytes[bytesOffset until bytesLimit] with the segment data from segmentPos onward,
 * moving to the next segment whenever one runs out; the chain must hold enough bytes, because next
 * is read with !!.
 */
internal fun rangeEquals(segment: Segment, segmentPos: Int, bytes: ByteArray, bytesOffset: Int, bytesLimit: Int): Boolean {
    var segment = segment
    var segmentPos = segmentPos
    var segmentLimit = segment.limit
    var segmentData = segment.data
    var i = bytesOffset
    while (i < bytesLimit) {
        if (segmentPos == segmentLimit) {
            segment = segment.next!!
            segmentData = segment.data
            segmentPos = segment.pos
            segmentLimit = segment.limit
        }
        if (segmentData[segmentPos] != bytes[i]) {
            return false
        }

        segmentPos++
        i++
    }

    return true
}

/**
 * The byte at index limit is treated as the terminator and skipped. Example: for "ab\r\n" limit is
 * 3 and byte 2 is a carriage return, so "ab" is read and both terminator bytes are skipped.
 */
internal fun Buffer.readUtf8LineSafe(limit: Long): String {
    if (limit > 0L) {
        val newline = limit - 1
        // Drop a trailing '\r' together with the line feed.
        if (this.getByte(newline).toInt() == 13) {
            val result = this.readUtf8(newline)
            this.skip(2L)
            return result
        }
    }

    val result = this.readUtf8(limit)
    this.skip(1L)
    return result
}

@PublishedApi
internal fun Buffer.selectPrefix(options: Options, selectTruncated: Boolean = false): Int {
    val bufferHead = this.head ?: return if (selectTruncated) -2 else -1

    var segment: Segment? = bufferHead
    var data: ByteArray = bufferHead.data
    var pos: Int = bufferHead.pos
    var limit: Int = bufferHead.limit
    val trie = options.trie
    var result = -1
    var triePos = 0

    // Each trie node starts with a scan/select count followed by the prefix index that ends there.
    navigate@ while (true) {
        val nodeOffset = trie[triePos++]
        val prefixIndex = trie[triePos++]
        if (prefixIndex != -1) {
            result = prefixIndex
        }
        if (segment == null) break

        val nextStep: Int
        if (nodeOffset < 0) {
            // A negative count scans that many bytes in sequence.
            val scanLimit = triePos + nodeOffset * -1
            while (true) {
                val b = data[pos++].toInt() and 0xff
                if (b != trie[triePos++]) {
                    return result
                }
                val scanComplete = triePos == scanLimit
                if (pos == limit) {
                    segment = segment!!.next!!
                    pos = segment.pos
                    data = segment.data
                    limit = segment.limit
                    // Arriving back at the head means every byte has been read, and a scan still
                    // in progress cannot match.
                    if (segment === bufferHead) {
                        if (!scanComplete) break@navigate
                        segment = null
                    }
                }
                if (scanComplete) {
                    nextStep = trie[triePos]
                    break
                }
            }
        } else {
            // A non-negative count selects among that many single-byte branches.
            val b = data[pos++].toInt() and 0xff
            val selectLimit = triePos + nodeOffset
            while (true) {
                if (triePos == selectLimit) {
                    return result
                }
                if (b == trie[triePos]) {
                    nextStep = trie[triePos + nodeOffset]
                    if (pos == limit) {
                        segment = segment!!.next!!
                        pos = segment.pos
                        data = segment.data
                        limit = segment.limit
                        if (segment === bufferHead) {
                            segment = null
                        }
                    }
                    break
                }
                triePos++
            }
        }

        // A non-negative step is a final prefix index; a negative one is the negated offset of the
        // next node.
        if (nextStep >= 0) {
            return nextStep
        }
        triePos = -nextStep
    }

    return if (selectTruncated) -2 else result
}
