/*
 * Gives Pair a key-value alias and a named factory that builds one.
 */
package unnamed

typealias KeyValue<A, B> = Pair<A, B>

object PairBuilder {
    fun <A, B> of(first: A, second: B): KeyValue<A, B> = Pair(first, second)
}
