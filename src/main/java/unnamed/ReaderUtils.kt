/*
 * Reader extensions for copying, reading whole text and reading lines. readText copies through
 * copyTo into a StringWriter, and readLines gathers the lines from forEachLine. forEachLine
 * buffers the reader, walks a single-use line sequence and closes the reader afterwards.
 */
package unnamed

import java.io.BufferedReader
import java.io.Reader
import java.io.StringWriter
import java.io.Writer

fun Reader.copyTo(out: Writer, bufferSize: Int = DEFAULT_BUFFER_SIZE): Long {
    var charsCopied: Long = 0
    val buffer = CharArray(bufferSize)
    var chars = read(buffer)
    // read returns -1 at end of stream, so zero-length reads are written and the loop reads again.
    while (chars >= 0) {
        out.write(buffer, 0, chars)
        charsCopied += chars
        chars = read(buffer)
    }
    return charsCopied
}

fun Reader.forEachLine(action: (String) -> Unit): Unit {
    buffered().use { reader -> reader.lineSequence().forEach { line -> action.invoke(line) } }
}

fun BufferedReader.lineSequence(): Sequence<String> {
    return LineSequence(this).constrainOnce()
}

fun Reader.readLines(): List<String> {
    val result = mutableListOf<String>()
    forEachLine { result.add(it) }
    return result
}

fun Reader.readText(): String {
    val buffer = StringWriter()
    copyTo(buffer)
    return buffer.toString()
}

/** The lines of a reader, read one by one as the sequence is iterated. */
private class LineSequence(private val reader: BufferedReader) : Sequence<String> {
    /**
     * generateSequence ends at the first null, which readLine returns at end of stream.
     */
    override fun iterator(): Iterator<String> = generateSequence { reader.readLine() }.iterator()
}
