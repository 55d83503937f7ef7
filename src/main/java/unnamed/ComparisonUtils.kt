package unnamed

import java.util.Comparator

object ComparisonUtils {
    /**
     * Compares two nullable values; null sorts before any non-null value.
     */
    fun compareNullable(a: Comparable<Any?>?, b: Comparable<Any?>?): Int =
        when {
            // The identity check runs first, so two nulls compare as 0 before the null branches
            // apply.
            a === b -> 0
            a == null -> -1
            b == null -> 1
            else -> a.compareTo(b)
        }

    @Suppress("UNCHECKED_CAST")
    fun naturalOrder(): Comparator<Comparable<Any?>> = Comparator.naturalOrder<Comparable<Any?>>() as Comparator<Comparable<Any?>>
}
