package unnamed

/** Turns event values into the strings that are compared or logged; null is the empty string. */
object ValueFormatter {
    fun format(value: Any?): String = value?.toString() ?: ""
}
