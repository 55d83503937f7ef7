/*
 * Keeps a text index per entry that records which byte ranges of a file are cached in one
 * directory, and reports or deletes those entries. Writers (updateTask, updateRecord) read the
 * existing index, merge ranges and rewrite the whole file. Readers clamp the stored ranges to the
 * known length and pass them through BlockFileCache before answering. An entry may own an .idx
 * index, a .download file, a .meta file, block data and a bare file named after it, and listing,
 * eviction and age checks look across these. The reading, listing, eviction and update methods
 * hold one shared lock so their read-modify-write cycles on an index don't interleave.
 */
package unnamed

import java.io.File

class FileRangeCache(private val cacheDirectory: File) {

    /**
     * Monitor for every synchronized block here. JVM monitors are reentrant, so getCachedFileNames
     * can reach getRanges through createState while it already holds the lock.
     */
    private val lock = Any()

    /**
     * Parsed contents of one .idx file. contentLength is -1 when unknown, and ranges are already
     * merged by parseRanges.
     */
    @Suppress("unused")
    data class TaskRecord(
        val fileName: String,
        val cacheKey: String,
        val contentLength: Long,
        val lastAccessTimeMs: Long,
        val ranges: List<ByteRange>
    ) {
        override fun toString(): String {
            return "FnCacheTaskRecord(fileName=$fileName, cacheKey=$cacheKey, contentLength=$contentLength, " +
                "lastAccessTimeMs=$lastAccessTimeMs, ranges=$ranges)"
        }
    }

    /**
     * Orders ranges by start only. sortedWith is stable, so ranges with equal starts keep their
     * input order; mergeRanges tolerates this because it extends to the larger end.
     */
    private class RangeStartComparator : Comparator<ByteRange> {
        override fun compare(o1: ByteRange, o2: ByteRange): Int {
            return o1.start.compareTo(o2.start)
        }
    }

    /**
     * Summary of one entry for listing. The size is the cached byte count from getRanges, and the
     * time comes from the index or, failing that, the newest file modification time.
     */
    @Suppress("unused")
    data class TaskState(
        val fileName: String,
        val sizeBytes: Long,
        val lastAccessTimeMs: Long
    ) {
        override fun toString(): String {
            return "FnCacheTaskState(fileName=$fileName, sizeBytes=$sizeBytes, lastAccessTimeMs=$lastAccessTimeMs)"
        }
    }

    fun getRanges(fileName: String): List<ByteRange> {
        synchronized(lock) {
            val record = readTaskRecord(fileName) ?: return emptyList()
            // A length of zero or below means unknown, so the upper clamp is disabled. Example:
            // ranges 0-100 and 90-200 with length 150 clamp to 0-100 and 90-150, then merge to
            // 0-150.
            val contentLength = record.contentLength.takeIf { it > 0L } ?: Long.MAX_VALUE
            val normalized = mergeRanges(
                record.ranges.mapNotNull { range ->
                    val start = range.start.coerceAtLeast(0L)
                    val end = range.end.coerceAtMost(contentLength)
                    // Ranges that lie wholly past the length, or that have no extent after
                    // clamping, are dropped.
                    if (end <= start) {
                        null
                    } else {
                        ByteRange(start, end)
                    }
                }
            )
            // The index only says what was recorded. BlockFileCache.cachedRanges receives the
            // directory and the clamped ranges, and its result is merged again before returning.
            return mergeRanges(
                BlockFileCache.cachedRanges(
                    cacheDirectory,
                    fileName,
                    normalized
                )
            )
        }
    }

    fun getCachedBytes(fileName: String): Long {
        // Sums the lengths of merged, disjoint ranges, so overlapping records are not counted
        // twice. An entry without an index reports 0.
        return getRanges(fileName).sumOf(ByteRange::length)
    }

    /**
     * Eviction's step for one entry (FileCacheEvictor): removes its files and answers true once
     * none is left, so the evictor may drop the entry's task.
     */
    fun evictEntry(fileName: String): Boolean {
        synchronized(lock) {
            // An entry whose files were all removed earlier deletes nothing, but hasAnyFile is
            // false, so it still answers true. If nothing could be deleted and files remain, it
            // answers false.
            return deleteEntry(fileName) || !hasAnyFile(fileName)
        }
    }

    /**
     * Removes the .download, .meta and .idx files, the block data from BlockFileCache.blocksFile,
     * and the bare file or directory. The result turns true once any existing file is actually
     * deleted and stays true if a later delete fails. This method does not take the lock itself.
     */
    fun deleteEntry(fileName: String): Boolean {
        var deleted = false
        listOf(
            File(cacheDirectory, "$fileName.download"),
            File(cacheDirectory, "$fileName.meta"),
            indexFile(fileName)
        ).forEach { file ->
            if (file.exists() && (file.delete() || deleted)) {
                deleted = true
            }
        }
        val dataFile = BlockFileCache.blocksFile(cacheDirectory, fileName)
        if (dataFile.exists() && (dataFile.deleteRecursively() || deleted)) {
            deleted = true
        }
        val legacyFile = File(cacheDirectory, fileName)
        if (legacyFile.exists() && (legacyFile.deleteRecursively() || deleted)) {
            deleted = true
        }
        return deleted
    }

    fun getCachedFileNames(): Set<String> {
        synchronized(lock) {
            // LinkedHashSet keeps the directory listing order while dropping duplicates.
            return listTasks().mapTo(LinkedHashSet(), TaskState::fileName)
        }
    }

    /**
     * The index path is the entry name plus .idx, so entry abc maps to abc.idx in the cache
     * directory.
     */
    fun indexFile(fileName: String): File {
        return File(cacheDirectory, "$fileName.idx")
    }

    /**
     * Newest modification time among the index, .download, block data and bare file. Missing files
     * count as 0, so an entry with none of them yields 0.
     */
    private fun lastModifiedTime(fileName: String): Long {
        return maxOf(
            indexFile(fileName).takeIf(File::exists)?.lastModified() ?: 0L,
            File(cacheDirectory, "$fileName.download").takeIf(File::exists)?.lastModified() ?: 0L,
            BlockFileCache.blocksFile(cacheDirectory, fileName).takeIf(File::exists)?.lastModified() ?: 0L,
            File(cacheDirectory, fileName).takeIf(File::exists)?.lastModified() ?: 0L
        )
    }

    /**
     * Public access to the same merge used internally.
     */
    fun normalizeRanges(ranges: List<ByteRange>): List<ByteRange> {
        return mergeRanges(ranges)
    }

    /**
     * Sorts by start and folds overlapping or touching ranges into one; empty or inverted ranges
     * are dropped. Example: 10-20, 0-10, 25-30, 12-15 sort to 0-10, 10-20, 12-15, 25-30 and merge
     * to 0-20, 25-30.
     */
    private fun mergeRanges(ranges: List<ByteRange>): List<ByteRange> {
        if (ranges.isEmpty()) {
            return emptyList()
        }
        val sorted = ranges
            .filter { it.end > it.start }
            .sortedWith(RangeStartComparator())
        val normalized = ArrayList<ByteRange>(sorted.size)
        sorted.forEach { range ->
            val last = normalized.lastOrNull()
            // The test is strictly greater, so a range starting exactly at the last end is joined
            // rather than kept separate.
            if (last == null || range.start > last.end) {
                normalized.add(range)
            } else if (range.end > last.end) {
                normalized[normalized.lastIndex] = ByteRange(last.start, range.end)
            }
        }
        return normalized
    }

    /**
     * Parses the index as key=value lines. Lines without '=', or starting with it, are skipped,
     * and a repeated key keeps its last value. Missing fields default to an empty cacheKey, length
     * -1 and the file's modification time. Any exception is logged and yields null, as does a
     * missing index.
     */
    private fun readTaskRecord(fileName: String): TaskRecord? {
        val file = indexFile(fileName)
        if (!file.exists()) {
            return null
        }
        return runCatching {
            val props = file.readLines()
                .mapNotNull { line ->
                    val index = line.indexOf('=')
                    if (index <= 0) {
                        null
                    } else {
                        line.substring(0, index) to line.substring(index + 1)
                    }
                }
                .toMap()
            TaskRecord(
                fileName = fileName,
                cacheKey = props["cacheKey"].orEmpty(),
                contentLength = props["contentLength"]?.toLongOrNull() ?: -1L,
                lastAccessTimeMs = props["lastAccessTimeMs"]?.toLongOrNull() ?: file.lastModified(),
                ranges = parseRanges(props["ranges"])
            )
        }.onFailure { error ->
            FileLogger.instance.logVerbose(TAG, "fncache read index failed file=$fileName error=$error")
        }.getOrNull()
    }

    /**
     * Parses comma-separated start-end pairs such as 0-100,200-300. Tokens with no dash after the
     * first character, non-numeric parts, or an end not above the start are dropped, so 5-3 and
     * -1-4 vanish. The surviving pairs are merged.
     */
    private fun parseRanges(value: String?): List<ByteRange> {
        if (value.isNullOrBlank()) {
            return emptyList()
        }
        val ranges = value.split(',').mapNotNull { token ->
            val index = token.indexOf('-')
            if (index <= 0) {
                return@mapNotNull null
            }
            val start = token.substring(0, index).toLongOrNull() ?: return@mapNotNull null
            val end = token.substring(index + 1).toLongOrNull() ?: return@mapNotNull null
            if (end <= start) {
                null
            } else {
                ByteRange(start, end)
            }
        }
        return mergeRanges(ranges)
    }

    /**
     * Rewrites the whole index in the format readTaskRecord expects, creating the directory first.
     * Write failures are logged and swallowed, so callers cannot tell whether the index changed.
     */
    private fun writeTaskRecord(record: TaskRecord) {
        runCatching {
            cacheDirectory.mkdirs()
            indexFile(record.fileName).writeText(
                buildString {
                    append("cacheKey=").append(record.cacheKey).append('\n')
                    append("contentLength=").append(record.contentLength).append('\n')
                    append("lastAccessTimeMs=").append(record.lastAccessTimeMs).append('\n')
                    append("ranges=").append(joinRanges(record.ranges)).append('\n')
                }
            )
        }.onFailure { error ->
            FileLogger.instance.logVerbose(TAG, "fncache write index failed file=${record.fileName} error=$error")
        }
    }

    /**
     * One entry may own several files, such as abc.idx and abc.download, which both map to abc, so
     * distinct keeps a single state per entry. A missing directory or a failed listing gives an
     * empty list.
     */
    private fun listTasks(): List<TaskState> {
        if (!cacheDirectory.exists()) {
            return emptyList()
        }
        return cacheDirectory.listFiles()
            .orEmpty()
            .mapNotNull { file ->
                fileToKey(file)
            }
            .distinct()
            .map(::createState)
    }

    /**
     * Falls back to file times when the index is absent or unreadable.
     */
    private fun createState(fileName: String): TaskState {
        val record = readTaskRecord(fileName)
        return TaskState(
            fileName = fileName,
            sizeBytes = getCachedBytes(fileName),
            lastAccessTimeMs = record?.lastAccessTimeMs ?: lastModifiedTime(fileName)
        )
    }

    /**
     * True while any of the five per-entry paths still exists, including .meta.
     */
    private fun hasAnyFile(fileName: String): Boolean {
        return File(cacheDirectory, "$fileName.download").exists() ||
            File(cacheDirectory, "$fileName.meta").exists() ||
            indexFile(fileName).exists() ||
            BlockFileCache.blocksFile(cacheDirectory, fileName).exists() ||
            File(cacheDirectory, fileName).exists()
    }

    /**
     * Inverse of parseRanges: 0-100 and 200-300 become 0-100,200-300.
     */
    private fun joinRanges(ranges: List<ByteRange>): String {
        return ranges.joinToString(separator = ",") { range -> "${range.start}-${range.end}" }
    }

    /**
     * Refreshes the key, length and access time while keeping the stored ranges. A new entry
     * starts with no ranges, and with length -1 when the given length is not positive.
     */
    fun updateRecord(
        fileName: String,
        cacheKey: String,
        contentLength: Long,
        lastAccessTimeMs: Long
    ) {
        synchronized(lock) {
            val existing = readTaskRecord(fileName)
            val record = existing?.copy(
                cacheKey = cacheKey,
                // Without a known length, fall back to the stored one (the index is read again).
                contentLength = contentLength.takeIf { it > 0L }
                    ?: readTaskRecord(fileName)?.contentLength
                    ?: -1L,
                lastAccessTimeMs = lastAccessTimeMs
            ) ?: TaskRecord(
                fileName = fileName,
                cacheKey = cacheKey,
                contentLength = contentLength.takeIf { it > 0L } ?: -1L,
                lastAccessTimeMs = lastAccessTimeMs,
                ranges = emptyList()
            )
            writeTaskRecord(record)
        }
    }

    /**
     * With merge true, the new ranges are joined with the stored ones, so stored 0-100 plus
     * 100-200 gives 0-200. With merge false, the stored ranges are replaced. A non-positive length
     * keeps the stored one, and the merged list is returned.
     */
    fun updateTask(
        fileName: String,
        cacheKey: String,
        contentLength: Long,
        ranges: List<ByteRange>,
        lastAccessTimeMs: Long = System.currentTimeMillis(),
        merge: Boolean = true
    ): List<ByteRange> {
        synchronized(lock) {
            val existing = readTaskRecord(fileName)
            val mergedRanges = mergeRanges(
                (if (merge) existing?.ranges.orEmpty() else emptyList()) + ranges
            )
            val record = existing?.copy(
                cacheKey = cacheKey,
                contentLength = contentLength.takeIf { it > 0L } ?: existing.contentLength,
                lastAccessTimeMs = lastAccessTimeMs,
                ranges = mergedRanges
            ) ?: TaskRecord(
                fileName = fileName,
                cacheKey = cacheKey,
                contentLength = contentLength.takeIf { it > 0L } ?: -1L,
                lastAccessTimeMs = lastAccessTimeMs,
                ranges = mergedRanges
            )
            writeTaskRecord(record)
            return mergedRanges
        }
    }

    companion object {
        private const val TAG = "TrimPlayCache"
        /**
         * Matches names of exactly 64 lowercase hexadecimal characters.
         */
        private val HASH_NAME_PATTERN = Regex("^[a-f0-9]{64}$")

        /**
         * Maps a directory entry to its entry name: abc.idx and abc.download files and abc.blocks
         * directories give abc, and 64-hex directories give their own name. Anything else is
         * ignored.
         */
        private fun fileToKey(file: File): String? {
            return when {
                file.isFile && file.name.endsWith(".idx") -> file.name.removeSuffix(".idx")
                file.isFile && file.name.endsWith(".download") -> file.name.removeSuffix(".download")
                file.isDirectory && file.name.endsWith(".blocks") -> file.name.removeSuffix(".blocks")
                file.isDirectory && file.name.matches(HASH_NAME_PATTERN) -> file.name
                else -> null
            }
        }
    }
}
