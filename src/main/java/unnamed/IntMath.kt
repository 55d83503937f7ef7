/*
 * Named wrappers over Kotlin's minOf, for Int and for Float.
 */
package unnamed

object IntMath {
    fun minInt(a: Int, b: Int): Int = minOf(a, b)

    fun minFloat(a: Float, b: Float): Float = minOf(a, b)
}
