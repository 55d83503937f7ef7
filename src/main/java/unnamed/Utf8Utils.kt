package unnamed

/**
 * Counts the UTF-8 bytes for chars in [beginIndex, endIndex) without encoding them.
 */
inline fun String.utf8size(
  beginIndex: Int = 0,
  endIndex: Int = length,
): Long {
  var index = beginIndex
  require(beginIndex >= 0) { "beginIndex < 0: $beginIndex" }
  require(endIndex >= beginIndex) { "endIndex < beginIndex: $endIndex < $beginIndex" }
  require(endIndex <= length) { "endIndex > string.length: $endIndex > $length" }

  var result = 0L
  while (index < endIndex) {
    val c = this[index]

    if (c.code < 0x80) {
      result++
      index++
    } else if (c.code < 0x800) {
      // Emit a 11-bit character with 2 bytes.
      result += 2L
      index++
    } else if (c.code < 0xd800 || c.code > 0xdfff) {
      // Emit a 16-bit character with 3 bytes.
      result += 3L
      index++
    } else {
      // c is a surrogate. Make sure it is a high surrogate & that its successor is a low
      // surrogate. If not, the UTF-16 is invalid, in which case we emit a replacement character.
      val low = (if (index + 1 < endIndex) this[index + 1].code else 0)
      if (c.code > 0xdbff || low !in 0xdc00..0xdfff) {
        // Each unpaired surrogate counts as one byte.
        result++
        index++
      } else {
        // UTF-16 high surrogate: emit a 21-bit character with 4 bytes.
        // UTF-16 low surrogate: skip over the successor.
        result += 4L
        // A valid pair such as U+1F600 spans two chars and four bytes.
        index += 2
      }
    }
  }
  return result
}
