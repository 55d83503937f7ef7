/*
 * Wraps the given enum entries array as EnumEntries through EnumEntriesList.
 */
package unnamed

@PublishedApi
internal fun <E : Enum<E>> enumEntries(entries: Array<E>): EnumEntries<E> = EnumEntriesList(entries)
