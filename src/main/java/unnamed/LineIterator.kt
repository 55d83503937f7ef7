package unnamed

class LineIterator(private val string: CharSequence) : Iterator<String> {

    // State of iterator:
    // 0 - initial state (missing a line)
    // 1 - there's a line in buffers
    // 2 - no more lines in iterator
    private var state = 0

    // Buffers for line position in the string.
    private var position = 0
    private var lineEnd = 0
    private var separatorLength = 0

    override fun next(): String {
        if (!hasNext()) throw NoSuchElementException()
        // Marks the buffered line as used so the next hasNext() scans for a new one.
        state = 0
        val start = position
        val end = lineEnd
        position = lineEnd + separatorLength
        return string.substring(start, end)
    }

    override fun hasNext(): Boolean {
        // Already missing a line -> no more lines.
        if (state != 0) return state == 1

        when {
            // -1 means the previous line ran to the end without a separator. A trailing separator
            // leaves 0 or more, so one more empty line follows it.
            separatorLength < 0 -> {  // The previous line reached the end of the string.
                state = 2
                return false
            }
        }

        val newLineStart = position
        // An empty string therefore yields a single empty line.
        var newLineEnd = string.length // Default line end is the end of string.
        var newSeparatorLength = -1    // Length of the line separator, -1 if none follows.

        loop@ for (i in newLineStart until string.length) {
            when (string[i]) {
                '\r' -> {
                    newLineEnd = i
                    // For "a\r\nb" the first line is "a" with length 2, so position moves to 3 and
                    // the next line is "b".
                    if (i + 1 < string.length && string[i + 1] == '\n') {
                        newSeparatorLength = 2 // Separator is "\r\n"
                    } else {
                        newSeparatorLength = 1  // Separator is "\r"
                    }
                    break@loop
                }

                '\n' -> {
                    newLineEnd = i
                    newSeparatorLength = 1 // Separator is "\n"
                    break@loop
                }
            }
        }

        state = 1
        lineEnd = newLineEnd
        separatorLength = newSeparatorLength
        return true
    }
}
