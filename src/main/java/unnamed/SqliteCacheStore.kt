/*
 * Keeps a media cache index in one SQLite database per cache directory, with every row keyed by
 * task key. The index covers byte spans of downloaded blocks, per-block totals, standalone
 * resources, HLS task state and file metadata. Writers such as putSpans merge incoming spans with
 * stored ones and recount block totals inside a transaction. Readers such as getValidSpans and
 * getCacheStats check spans and resource files against the disk and remove rows that no longer
 * match. Each non-private method that reads or writes the database holds the instance lock while
 * doing so, and private helpers that call getDatabase expect that lock to be held already. Nested
 * locked calls work because JVM monitors are reentrant.
 */
package unnamed

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Built only through getOrCreate, so one instance and one database handle exist per absolute
 * directory path for as long as that path stays registered.
 */
internal class SqliteCacheStore private constructor(
    private val cacheDir: File
) : CacheStore {
    companion object {
        /**
         * This order fixes the cursor indexes that readResource reads, for example 10 for
         * response_headers and 13 for status, so reordering the array means changing readResource
         * too.
         */
        private val resourceColumns = arrayOf(
            "task_key",
            "resource_key",
            "resource_type",
            "url",
            "file_path",
            "range_header",
            "content_length",
            "cached_length",
            "etag",
            "last_modified",
            "response_headers",
            "create_time",
            "last_access_time",
            "status"
        )
        /**
         * Stores keyed by absolute path, so a relative and an absolute spelling of the same
         * directory share one entry.
         */
        private val instances = ConcurrentHashMap<String, SqliteCacheStore>()

        fun getOrCreate(cacheDirectory: File): SqliteCacheStore {
            val key = cacheDirectory.absoluteFile.path
            // computeIfAbsent makes concurrent first calls for the same path share one instance;
            // the database file itself is opened lazily on the first query.
            return instances.computeIfAbsent(key) {
                SqliteCacheStore(cacheDirectory.absoluteFile)
            }
        }

        /** Drops the directory's store and closes its handle, before its files are deleted. */
        fun close(cacheDirectory: File) {
            // Closing under the store's lock keeps it from interleaving with a running query. A
            // later getOrCreate builds a new instance, and a caller still holding the removed one
            // gets a reopened handle from getDatabase.
            instances.remove(cacheDirectory.absoluteFile.path)?.let { synchronized(it.lock) { it.database?.close() } }
        }
    }

    /**
     * Guards the database field and every query. Because the monitor is reentrant, locked methods
     * can call other locked methods such as getResource.
     */
    private val lock = Any()
    /**
     * Opened lazily by getDatabase and replaced when found closed; read and written only under
     * lock.
     */
    private var database: SQLiteDatabase? = null

    /**
     * Returns the merged cached ranges of a task. Spans whose backing file is missing
     * or shorter than expected are removed and their blocks recounted.
     */
    fun getValidSpans(taskKey: String): List<ByteRange> {
        return synchronized(lock) {
            val database = getDatabase()
            val validRanges = ArrayList<ByteRange>()
            val invalidSpanIds = ArrayList<Long>()
            // A block can lose several spans, so the set keeps a single recount per block, in
            // first-seen order.
            val invalidBlockIndexes = LinkedHashSet<Long>()

            // Only spans with status 1 are checked; results come in task order, although
            // mergeRanges sorts them again.
            database.query(
                "cache_span",
                arrayOf("id", "block_index", "position_in_task", "position_in_file", "length", "file_path"),
                "task_key = ? AND status = ?",
                arrayOf(taskKey, "1"),
                null,
                null,
                "position_in_task ASC"
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val spanId = cursor.getLong(0)
                    val blockIndex = cursor.getLong(1)
                    val positionInTask = cursor.getLong(2)
                    val positionInFile = cursor.getLong(3)
                    val length = cursor.getLong(4)
                    // A null path becomes an empty File, which is not a regular file, so that span
                    // is treated as invalid.
                    val file = File(cursor.getString(5) ?: "")

                    // A span survives only if its file still holds every byte it claims. Example:
                    // positionInFile 100 and length 50 need a file of at least 150 bytes, so a
                    // 120-byte file drops the span and marks its block for recount.
                    val fileIsValid = positionInTask >= 0 &&
                            positionInFile >= 0 &&
                            length > 0 &&
                            file.isFile &&
                            file.length() >= positionInFile + length

                    if (fileIsValid) {
                        // Task-space range whose end is start plus length, e.g. start 4096 and
                        // length 1024 give 4096..5120.
                        validRanges.add(ByteRange(positionInTask, positionInTask + length))
                    } else {
                        invalidSpanIds.add(spanId)
                        invalidBlockIndexes.add(blockIndex)
                    }
                }
            }

            // Runs before returning so that later reads and block totals stop counting the missing
            // bytes.
            deleteInvalidSpans(database, taskKey, invalidSpanIds, invalidBlockIndexes)
            // Adjacent or overlapping valid spans come back as one range.
            mergeRanges(validRanges)
        }
    }

    /**
     * Collects keys from all five tables, so a task that has only metadata or HLS state still
     * appears.
     */
    fun getTaskKeys(): Set<String> = synchronized(lock) {
        queryAllTaskKeys()
    }

    /**
     * removeTasks returns how many keys it processed, not how many rows it deleted. This is
     * therefore true whenever the transaction commits, even for an unknown key.
     */
    override fun removeTask(taskKey: String): Boolean = synchronized(lock) {
        removeTasks(setOf(taskKey)) > 0
    }

    /**
     * Returns the size of the key set once every deletion commits; an empty set returns 0 without
     * opening a transaction.
     */
    fun deleteTasks(taskKeys: Set<String>): Int = synchronized(lock) {
        removeTasks(taskKeys)
    }

    fun getTaskSummaries(): List<CacheTaskSummary> {
        return synchronized(lock) {
            val database = getDatabase()
            // A task's size adds its block cached_size values to the cached_length of its status-1
            // resources, and rows with zero or negative size are ignored. Tasks come least
            // recently accessed first, then oldest created, then larger size, then by key.
            val sql = "SELECT task_key, SUM(item_size) AS task_size, MIN(item_create_time) AS task_create_time, MAX(item_access_time) AS task_access_time FROM (SELECT task_key, cached_size AS item_size, create_time AS item_create_time, last_access_time AS item_access_time FROM cache_block WHERE cached_size > 0 UNION ALL SELECT task_key, cached_length AS item_size, create_time AS item_create_time, last_access_time AS item_access_time FROM cache_resource WHERE status = 1 AND cached_length > 0) GROUP BY task_key ORDER BY task_access_time ASC, task_create_time ASC, task_size DESC, task_key ASC"
            database.rawQuery(sql, null).use { cursor ->
                ArrayList<CacheTaskSummary>().also { result ->
                    while (cursor.moveToNext()) {
                        result.add(
                            CacheTaskSummary(
                                taskKey = cursor.getString(0),
                                fileName = CacheUtils.sha256Hex(cursor.getString(0)),
                                cachedSize = cursor.getLong(1),
                                createTime = cursor.getLong(2),
                                lastAccessTime = cursor.getLong(3)
                            )
                        )
                    }
                }
            }
        }
    }

    fun getCacheStats(): CacheStats {
        // Runs before the store lock is taken: it checks files and takes per-task file locks,
        // holding the store lock only for its own short queries.
        repairResourceStats()
        return synchronized(lock) {
            val database = getDatabase()
            // getValidSpans is called for each task only for its side effect: it deletes spans
            // whose files are gone and recounts their blocks, so the totals below match the disk.
            queryTaskKeys(database).forEach(::getValidSpans)
            // fileCount is the number of tasks with a positive summed size, not a count of files;
            // COALESCE makes an empty cache report 0 bytes.
            database.rawQuery(
                "SELECT COALESCE(SUM(task_size), 0), COUNT(*) FROM (SELECT task_key, SUM(item_size) AS task_size FROM (SELECT task_key, cached_size AS item_size FROM cache_block WHERE cached_size > 0 UNION ALL SELECT task_key, cached_length AS item_size FROM cache_resource WHERE status = 1 AND cached_length > 0) GROUP BY task_key)",
                null
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    CacheStats(totalSize = 0L, fileCount = 0)
                } else {
                    CacheStats(
                        totalSize = cursor.getLong(0),
                        fileCount = cursor.getInt(1)
                    )
                }
            }
        }
    }

    /**
     * Updates every block row of the task and returns the number of rows changed; spans and
     * resources keep their own access times.
     */
    fun updateBlockAccessTime(taskKey: String, lastAccessTime: Long): Int {
        return synchronized(lock) {
            val database = getDatabase()
            val values = ContentValues().apply {
                put("last_access_time", lastAccessTime)
            }
            database.update(
                "cache_block",
                values,
                "task_key = ?",
                arrayOf(taskKey)
            )
        }
    }

    /**
     * True if any resource row exists for the task, whatever its status.
     */
    override fun hasResource(taskKey: String): Boolean = synchronized(lock) {
        getDatabase().rawQuery(
            "SELECT 1 FROM cache_resource WHERE task_key = ? LIMIT 1",
            arrayOf(taskKey)
        ).use { it.moveToFirst() }
    }

    /**
     * Most recently accessed first; rows of every status are included.
     */
    override fun getResources(taskKey: String): List<CacheResource> = synchronized(lock) {
        getDatabase().query(
            "cache_resource",
            resourceColumns,
            "task_key = ?",
            arrayOf(taskKey),
            null,
            null,
            "last_access_time DESC"
        ).use { cursor ->
            buildList<CacheResource> {
                while (cursor.moveToNext()) {
                    add(readResource(cursor))
                }
            }
        }
    }

    override fun getResource(taskKey: String, resourceKey: String): CacheResource? = synchronized(lock) {
        getDatabase().query(
            "cache_resource",
            resourceColumns,
            "task_key = ? AND resource_key = ?",
            arrayOf(taskKey, resourceKey),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else readResource(cursor)
        }
    }

    override fun putResource(resource: CacheResource): Boolean = synchronized(lock) {
        // Keeps the first create_time across rewrites, since the replace below would otherwise
        // store the caller's value. The nested getResource reenters the same lock.
        val createTime = getResource(resource.taskKey, resource.resourceKey)?.createTime ?: resource.createTime
        val values = ContentValues().apply {
            put("task_key", resource.taskKey)
            put("resource_key", resource.resourceKey)
            put("resource_type", resource.resourceType.value)
            put("url", resource.url)
            put("file_path", resource.filePath)
            put("range_header", resource.rangeHeader)
            put("content_length", resource.contentLength)
            put("cached_length", resource.cachedLength)
            put("etag", resource.etag)
            put("last_modified", resource.lastModified)
            // Headers are stored as a JSON object string; readResource parses them back and falls
            // back to an empty map when parsing fails.
            put("response_headers", JSONObject(resource.responseHeaders).toString())
            put("create_time", createTime)
            put("last_access_time", resource.lastAccessTime)
            put("status", resource.status.value)
        }
        // CONFLICT_REPLACE on UNIQUE(task_key, resource_key) deletes the old row and inserts a new
        // one, so the id changes on each rewrite. The insert returns -1 on failure, hence the
        // check for >= 0.
        getDatabase().insertWithOnConflict("cache_resource", null, values, SQLiteDatabase.CONFLICT_REPLACE) >= 0L
    }

    /**
     * False when no row matches, so callers can tell a missing resource from an updated one.
     */
    override fun updateResourceAccessTime(taskKey: String, resourceKey: String, lastAccessTime: Long): Boolean = synchronized(lock) {
        val values = ContentValues().apply {
            put("last_access_time", lastAccessTime)
        }
        getDatabase().update(
            "cache_resource",
            values,
            "task_key = ? AND resource_key = ?",
            arrayOf(taskKey, resourceKey)
        ) > 0
    }

    override fun deleteResource(taskKey: String, resourceKey: String): Boolean = synchronized(lock) {
        getDatabase().delete("cache_resource", "task_key = ? AND resource_key = ?", arrayOf(taskKey, resourceKey)) > 0
    }

    /**
     * Keeps the row and rewrites only its status; returns false if no such row exists.
     */
    override fun invalidateResource(taskKey: String, resourceKey: String): Boolean = synchronized(lock) {
        val values = ContentValues().apply {
            put("status", ResourceStatus.INVALID.value)
        }
        getDatabase().update(
            "cache_resource",
            values,
            "task_key = ? AND resource_key = ?",
            arrayOf(taskKey, resourceKey)
        ) > 0
    }

    override fun getHlsTask(taskKey: String): CacheTaskEntry? = synchronized(lock) {
        getDatabase().query(
            "http_proxy_hls_task",
            arrayOf("task_key", "state", "create_time", "update_time", "seek_count", "completed_time"),
            "task_key = ?",
            arrayOf(taskKey),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                CacheTaskEntry(
                    taskKey = cursor.getString(0),
                    state = HlsTaskState.fromValue(cursor.getInt(1)),
                    createTime = cursor.getLong(2),
                    updateTime = cursor.getLong(3),
                    seekCount = cursor.getInt(4),
                    completedTime = cursor.getLong(5)
                )
            }
        }
    }

    // A stored REUSABLE task is only overwritten by another REUSABLE state.
    override fun putHlsTask(task: CacheTaskEntry): Boolean = synchronized(lock) {
        // Example: a stored REUSABLE row meeting a non-REUSABLE task returns true without writing.
        // With no stored row, or a stored row in any other state, the elvis branch replaces the
        // row.
        getHlsTask(task.taskKey)
            ?.takeIf { it.state == HlsTaskState.REUSABLE && task.state != HlsTaskState.REUSABLE }
            ?.let { true }
            ?: (getDatabase().insertWithOnConflict(
                "http_proxy_hls_task",
                null,
                ContentValues().apply {
                    put("task_key", task.taskKey)
                    put("state", task.state.value)
                    put("create_time", task.createTime)
                    put("update_time", task.updateTime)
                    put("seek_count", task.seekCount)
                    put("completed_time", task.completedTime)
                },
                SQLiteDatabase.CONFLICT_REPLACE
            ) >= 0L)
    }

    fun putSpans(taskKey: String, spans: List<CacheSpan>) {
        synchronized(lock) {
            // Merging first turns overlapping spans of one block and file into a single write; an
            // empty input returns before the database is opened.
            val normalizedSpans = mergeSpans(spans)
            if (normalizedSpans.isEmpty()) {
                return
            }

            val database = getDatabase()
            val now = System.currentTimeMillis()
            // One transaction covers all blocks, so a failure partway leaves neither spans nor
            // block totals half written.
            database.beginTransaction()
            try {
                // Spans are rewritten before the block row because the block totals are recounted
                // from cache_span.
                normalizedSpans.forEach { span ->
                    saveBlockSpans(database, taskKey, span, now)
                    // The block row is replaced each time, so create_time resets to now and
                    // access_count to 0 even for an existing block.
                    database.insertWithOnConflict(
                        "cache_block",
                        null,
                        ContentValues().apply {
                            put("task_key", taskKey)
                            put("block_index", span.blockIndex)
                            put("block_start_pos", span.blockStartPos)
                            put("block_size", span.blockSize)
                            // cached_size sums status-1 span lengths of the block across all its
                            // files, e.g. stored spans of 100 and 50 bytes give 150.
                            put("cached_size", sumBlockLength(database, taskKey, span.blockIndex))
                            put("span_count", countCompletedSpans(database, taskKey, span.blockIndex))
                            put("create_time", now)
                            put("last_access_time", now)
                            put("access_count", 0)
                        },
                        SQLiteDatabase.CONFLICT_REPLACE
                    )
                }
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

    fun saveFileMetadata(
        taskKey: String,
        url: String,
        contentLength: Long,
        contentType: String?,
        isPartSupport: Boolean,
        etag: String?,
        lastModified: String?,
        headers: String?
    ) {
        synchronized(lock) {
            // Metadata without a positive content length is dropped without error, so a stored row
            // always has a positive length.
            if (contentLength <= 0L) {
                return
            }
            val now = System.currentTimeMillis()
            val values = ContentValues().apply {
                put("task_key", taskKey)
                put("url", url)
                put("content_length", contentLength)
                put("content_type", contentType)
                put("is_part_support", if (isPartSupport) 1 else 0)
                put("etag", etag)
                put("last_modified", lastModified)
                // Reads the existing create_time under the same lock, so replacing the row keeps
                // the original value.
                put("create_time", getTaskCreateTime(taskKey) ?: now)
                put("update_time", now)
                put("headers", headers)
            }
            getDatabase().insertWithOnConflict(
                "file_metadata",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            )
        }
    }

    // Replaces the stored spans of the span's block and file with the merged union of old and new ranges.
    private fun saveBlockSpans(database: SQLiteDatabase, taskKey: String, span: CacheSpan, now: Long) {
        // Only stored spans with the same task, block and file join this merge; spans of the same
        // block in other files stay as they are.
        val ranges = ArrayList<ByteRange>()
        ranges.add(ByteRange(span.positionInTask, span.positionInTask + span.length))
        database.query(
            "cache_span",
            arrayOf("position_in_task", "length"),
            "task_key = ? AND block_index = ? AND file_path = ?",
            arrayOf(taskKey, span.blockIndex.toString(), span.filePath),
            null,
            null,
            "position_in_task"
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val start = cursor.getLong(0)
                ranges.add(ByteRange(start, start + cursor.getLong(1)))
            }
        }

        // Old rows are deleted before the merged ones go in. This keeps the unique key on task,
        // block and both positions from colliding with the overlapping originals.
        database.delete(
            "cache_span",
            "task_key = ? AND block_index = ? AND file_path = ?",
            arrayOf(taskKey, span.blockIndex.toString(), span.filePath)
        )
        mergeRanges(ranges).forEach { range ->
            database.insert(
                "cache_span",
                null,
                ContentValues().apply {
                    put("task_key", taskKey)
                    put("block_index", span.blockIndex)
                    put("position_in_task", range.start)
                    // The file offset is taken relative to the block start: with block_start_pos
                    // 1000 and a range starting at 1200, the span begins at byte 200 of the file.
                    // The span's own positionInFile is not used here.
                    put("position_in_file", range.start - span.blockStartPos)
                    put("length", range.length)
                    put("file_path", span.filePath)
                    put("create_time", now)
                    put("last_access_time", now)
                    // New spans get status 1, the only status that the readers and the totals
                    // count.
                    put("status", 1)
                }
            )
        }
    }

    private fun queryAllTaskKeys(): Set<String> {
        return queryTaskKeys(getDatabase())
    }

    /**
     * UNION removes duplicates across the five tables, null or blank keys are skipped, and the
     * linked set keeps the query order.
     */
    private fun queryTaskKeys(database: SQLiteDatabase): Set<String> {
        return LinkedHashSet<String>().apply {
            database.rawQuery(
                "SELECT task_key FROM file_metadata UNION SELECT task_key FROM cache_block UNION SELECT task_key FROM cache_span UNION SELECT task_key FROM cache_resource UNION SELECT task_key FROM http_proxy_hls_task",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    cursor.getString(0)?.takeIf { !it.isBlank() }?.let { add(it) }
                }
            }
        }
    }

    /**
     * Expects the caller to hold the lock.
     */
    private fun removeTasks(taskKeys: Set<String>): Int {
        if (taskKeys.isEmpty()) {
            return 0
        }
        val database = getDatabase()
        database.beginTransaction()
        try {
            taskKeys.forEach { taskKey ->
                val whereArgs = arrayOf(taskKey)
                // Every table is cleared in one transaction; if any delete throws, endTransaction
                // without setTransactionSuccessful rolls all of them back.
                database.delete("cache_span", "task_key = ?", whereArgs)
                database.delete("cache_block", "task_key = ?", whereArgs)
                database.delete("cache_resource", "task_key = ?", whereArgs)
                database.delete("http_proxy_hls_task", "task_key = ?", whereArgs)
                database.delete("file_metadata", "task_key = ?", whereArgs)
            }
            database.setTransactionSuccessful()
            return taskKeys.size
        } finally {
            database.endTransaction()
        }
    }

    private fun deleteInvalidSpans(
        database: SQLiteDatabase,
        taskKey: String,
        invalidSpanIds: List<Long>,
        invalidBlockIndexes: Set<Long>
    ) {
        // Deleting by id removes only the spans found invalid, even when other spans share the
        // block.
        invalidSpanIds.forEach { spanId ->
            database.delete("cache_span", "id = ?", arrayOf(spanId.toString()))
        }
        // The recount runs after the deletions. A block with no status-1 spans left is dropped;
        // otherwise its totals are rewritten. Example: a block with spans of 100 and 60 bytes that
        // loses the 60-byte one keeps cached_size 100 and span_count 1.
        invalidBlockIndexes.forEach { blockIndex ->
            val spanCount = countCompletedSpans(database, taskKey, blockIndex)
            if (spanCount == 0) {
                database.delete(
                    "cache_block",
                    "task_key = ? AND block_index = ?",
                    arrayOf(taskKey, blockIndex.toString())
                )
            } else {
                database.update(
                    "cache_block",
                    ContentValues().apply {
                        put("cached_size", sumBlockLength(database, taskKey, blockIndex))
                        put("span_count", spanCount)
                    },
                    "task_key = ? AND block_index = ?",
                    arrayOf(taskKey, blockIndex.toString())
                )
            }
        }
    }

    /**
     * Called from saveFileMetadata with the lock already held; null means no metadata row exists
     * yet.
     */
    private fun getTaskCreateTime(taskKey: String): Long? {
        return getDatabase().query(
            "file_metadata",
            arrayOf("create_time"),
            "task_key = ?",
            arrayOf(taskKey),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }
    }

    /**
     * A null url is returned as an empty string; is_part_support counts as true only when stored
     * as 1.
     */
    fun getFileMetadata(taskKey: String): FnCacheMetadata? = synchronized(lock) {
        getDatabase().query(
            "file_metadata",
            arrayOf("url", "content_length", "content_type", "is_part_support", "etag", "last_modified"),
            "task_key = ?",
            arrayOf(taskKey),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                FnCacheMetadata(
                    url = cursor.getString(0) ?: "",
                    contentLength = cursor.getLong(1),
                    contentType = cursor.getString(2),
                    isPartSupport = cursor.getInt(3) == 1,
                    etag = cursor.getString(4),
                    lastModified = cursor.getString(5)
                )
            }
        }
    }

    private fun readResource(cursor: Cursor): CacheResource {
        // A null column and malformed JSON both give an empty header map, and optString turns
        // non-string values into their string form.
        val headersJson = cursor.getString(10) ?: ""
        val headers = LinkedHashMap<String, String>()
        runCatching { JSONObject(headersJson) }
            .getOrNull()
            ?.let { json ->
                json.keys().forEach { key ->
                    headers[key] = json.optString(key)
                }
            }
        // Indexes follow resourceColumns; a null url or file path becomes an empty string.
        return CacheResource(
            taskKey = cursor.getString(0),
            resourceKey = cursor.getString(1),
            resourceType = ResourceType.fromValue(cursor.getString(2)),
            url = cursor.getString(3) ?: "",
            filePath = cursor.getString(4) ?: "",
            rangeHeader = cursor.getString(5),
            contentLength = cursor.getLong(6),
            cachedLength = cursor.getLong(7),
            etag = cursor.getString(8),
            lastModified = cursor.getString(9),
            responseHeaders = headers,
            createTime = cursor.getLong(11),
            lastAccessTime = cursor.getLong(12),
            status = ResourceStatus.fromValue(cursor.getInt(13))
        )
    }

    // Invalidates completed resources whose cached file is no longer complete and deletes their files.
    private fun repairResourceStats() {
        // Rows are read under the lock but file checks run outside it. Each candidate is checked
        // again in invalidateIfIncomplete under the task's file lock, because it may have been
        // rewritten in between.
        val resources = synchronized(lock) {
            // Selects the same rows that the size totals count: status 1 with a positive
            // cached_length.
            getDatabase().query(
                "cache_resource",
                resourceColumns,
                "status = ? AND cached_length > 0",
                arrayOf("1"),
                null,
                null,
                null
            ).use { cursor ->
                buildList<CacheResource> {
                    while (cursor.moveToNext()) {
                        add(readResource(cursor))
                    }
                }
            }
        }.filterNot(FileValidator::isFileComplete)
        // Counts only rows that are actually invalidated after the recheck; the count feeds the
        // verbose log below.
        var invalidCount = 0
        resources.forEach { resource ->
            val taskKey = resource.taskKey
            // The per-task file lock is named by the SHA-256 hex of the task key rather than the
            // raw key.
            val safeTaskName = CacheUtils.sha256Hex(taskKey)
            FileLockExecutor.withLock(cacheDir, safeTaskName) {
                invalidCount += invalidateIfIncomplete(resource)
            }
        }
        if (invalidCount > 0) {
            FileLogger.instance.logVerbose(
                "TrimPlayCache",
                "fncache repaired invalid resource stats dir=" + cacheDir.path + " count=" + invalidCount
            )
        }
    }

    private fun invalidateIfIncomplete(resource: CacheResource): Int {
        // Rereads the row; a resource deleted in the meantime counts as nothing to repair.
        val latest = getResource(resource.taskKey, resource.resourceKey) ?: return 0
        // Skips rows whose status changed or whose file became complete after the first check.
        if (latest.status != ResourceStatus.COMPLETED || FileValidator.isFileComplete(latest)) {
            return 0
        }
        if (invalidateResource(latest.taskKey, latest.resourceKey)) {
            // The row is already invalidated, so the result is 1 whether the file deletion
            // succeeds, fails or throws.
            return runCatching { File(latest.filePath).delete() }.let { 1 }
        }
        return 0
    }

    /**
     * Runs inside the caller's lock, and inside putSpans' transaction, so it sees the spans just
     * written.
     */
    private fun countCompletedSpans(database: SQLiteDatabase, taskKey: String, blockIndex: Long): Int {
        return database.rawQuery(
            "SELECT COUNT(*) FROM cache_span WHERE task_key = ? AND block_index = ? AND status = ?",
            arrayOf(taskKey, blockIndex.toString(), "1")
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * COALESCE turns a block with no spans into 0 rather than null.
     */
    private fun sumBlockLength(database: SQLiteDatabase, taskKey: String, blockIndex: Long): Long {
        return database.rawQuery(
            "SELECT COALESCE(SUM(length), 0) FROM cache_span WHERE task_key = ? AND block_index = ? AND status = ?",
            arrayOf(taskKey, blockIndex.toString(), "1")
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
    }

    private fun getDatabase(): SQLiteDatabase {
        // Reuses the handle while it is open; a handle shut by close is replaced by a new one.
        database?.takeIf { it.isOpen }?.let { return it }
        // Recreates the cache directory if it was deleted, before the database file is opened.
        cacheDir.mkdirs()
        return SQLiteDatabase.openOrCreateDatabase(File(cacheDir, "cache.db"), null).also { opened ->
            opened.enableWriteAheadLogging()
            opened.execSQL("PRAGMA synchronous=NORMAL")
            // Tables are created on every open; IF NOT EXISTS makes this a no-op on an existing
            // file.
            createTables(opened)
            // Assigned last, so if opening or table creation throws, the field stays unset and the
            // next call tries again.
            database = opened
        }
    }

    private fun createTables(database: SQLiteDatabase) {
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS file_metadata (
                task_key TEXT PRIMARY KEY,
                url TEXT,
                content_length INTEGER,
                content_type TEXT,
                is_part_support INTEGER DEFAULT 0,
                etag TEXT,
                last_modified TEXT,
                create_time INTEGER DEFAULT 0,
                update_time INTEGER DEFAULT 0,
                headers TEXT
            )
            """.trimIndent()
        )
        // UNIQUE(task_key, resource_key) is the key that putResource's CONFLICT_REPLACE acts on.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS cache_resource (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                task_key TEXT NOT NULL,
                resource_key TEXT NOT NULL,
                resource_type TEXT NOT NULL,
                url TEXT,
                file_path TEXT,
                range_header TEXT,
                content_length INTEGER DEFAULT 0,
                cached_length INTEGER DEFAULT 0,
                etag TEXT,
                last_modified TEXT,
                response_headers TEXT,
                create_time INTEGER DEFAULT 0,
                last_access_time INTEGER DEFAULT 0,
                status INTEGER DEFAULT 0,
                UNIQUE(task_key, resource_key)
            )
            """.trimIndent()
        )
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS http_proxy_hls_task (
                task_key TEXT PRIMARY KEY,
                state INTEGER DEFAULT 0,
                create_time INTEGER DEFAULT 0,
                update_time INTEGER DEFAULT 0,
                seek_count INTEGER DEFAULT 0,
                completed_time INTEGER DEFAULT 0
            )
            """.trimIndent()
        )
        // status defaults to 1, the same value saveBlockSpans writes.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS cache_span (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                task_key TEXT NOT NULL,
                block_index INTEGER,
                position_in_task INTEGER,
                position_in_file INTEGER,
                length INTEGER,
                file_path TEXT,
                create_time INTEGER DEFAULT 0,
                last_access_time INTEGER DEFAULT 0,
                status INTEGER DEFAULT 1,
                UNIQUE(
                    task_key,
                    block_index,
                    position_in_task,
                    position_in_file
                )
            )
            """.trimIndent()
        )
        // UNIQUE(task_key, block_index) keeps one row per block, which putSpans replaces on each
        // write.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS cache_block (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                task_key TEXT NOT NULL,
                block_index INTEGER,
                block_start_pos INTEGER,
                block_size INTEGER,
                cached_size INTEGER DEFAULT 0,
                span_count INTEGER DEFAULT 0,
                create_time INTEGER DEFAULT 0,
                last_access_time INTEGER DEFAULT 0,
                access_count INTEGER DEFAULT 0,
                UNIQUE(task_key, block_index)
            )
            """.trimIndent()
        )
        // Serves the per-task span lookups ordered by task position, as in getValidSpans.
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_cache_span_task_position ON cache_span(task_key, position_in_task)")
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_cache_resource_task_access ON cache_resource(task_key, last_access_time)")
    }

    // Sorts ranges by start and merges overlapping or touching ones.
    private fun mergeRanges(ranges: List<ByteRange>): List<ByteRange> {
        val merged = ArrayList<ByteRange>()
        ranges.sortedWith(compareBy<ByteRange> { it.start }).forEach { current ->
            val last = merged.lastOrNull()
            // Touching ranges merge because only a start beyond the last end opens a new range:
            // 0..10 and 10..20 become 0..20, while 0..10 and 11..20 stay apart. A range inside the
            // last one, such as 5..8 after 0..10, is dropped.
            if (last == null || current.start > last.end) {
                merged.add(current)
            } else if (current.end > last.end) {
                merged[merged.lastIndex] = ByteRange(last.start, current.end)
            }
        }
        return merged
    }

    // Merges overlapping spans that share the same block and file.
    private fun mergeSpans(spans: List<CacheSpan>): List<CacheSpan> {
        val merged = ArrayList<CacheSpan>()
        // The sort ignores filePath, so spans of one block in different files can interleave and
        // then stay separate even when they overlap.
        val sortedSpans = spans.sortedWith(
            compareBy<CacheSpan> { it.blockIndex }
                .thenBy { it.positionInTask }
        )
        sortedSpans.forEach { current ->
            val last = merged.lastOrNull()
            val lastEnd = last?.let { it.positionInTask + it.length }
            // Merges when block and file match and the start is at or before the previous end.
            // Example: in block 3, offset 0 with length 100 followed by offset 80 with length 50
            // becomes offset 0 with length 130.
            if (last == null || last.blockIndex != current.blockIndex || last.filePath != current.filePath || lastEnd == null || current.positionInTask > lastEnd) {
                merged.add(current)
            } else {
                val end = maxOf(lastEnd, current.positionInTask + current.length)
                // copy keeps the first span's other fields, including blockStartPos and filePath.
                merged[merged.lastIndex] = last.copy(length = end - last.positionInTask)
            }
        }
        return merged
    }
}
