/*
 * Keeps HTTP responses fetched through the proxy as files on disk, grouped per task under a
 * directory named by the SHA-256 hex of the task key, and records each one as an entry in a
 * CacheStore index. Writes go through ResourceWriter, which streams into a uniquely named
 * temporary file and, on complete, checks the length, renames the file under a file lock and
 * stores a COMPLETED entry. Every read path looks the entry up, checks the file with
 * FileValidator, deletes both entry and file when that check fails, and refreshes the access time
 * best-effort. Tasks move between PROVISIONAL, REUSABLE and DIRTY through the mark methods, and
 * planRangeRead splits a requested byte range into cached pieces and gaps still to fetch.
 */
package unnamed

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.URI
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID

internal class HttpResourceCache(
    private val cacheDirectory: File,
    private val index: CacheStore = SqliteCacheStore.getOrCreate(cacheDirectory),
) {
    /**
     * Used only by buildResourceId; when canonicalizing throws, the absolute path is used instead.
     */
    private val cacheDirectoryPath: String = try {
        cacheDirectory.canonicalPath
    } catch (_: Throwable) {
        cacheDirectory.absolutePath
    }

    fun createResourceWriter(
        taskKey: String,
        resourceKey: String,
        resourceType: ResourceType,
        originalUrl: String,
        rangeHeader: String?,
    ): ResourceWriter? {
        // The same hashing is used by deleteTaskFiles, so both resolve to the same task directory
        // for any task key, whatever characters it contains.
        val taskFileName = CacheUtils.sha256Hex(taskKey)
        val resourceDirectory = File(File(cacheDirectory, taskFileName), "resources")
        try {
            if (!resourceDirectory.exists() && !resourceDirectory.mkdirs()) {
                return null
            }
            val finalFile = File(resourceDirectory, "$resourceKey.cache")
            // The random UUID gives every writer its own temporary file, so concurrent writers for
            // one resourceKey never share a stream; only the rename in finalizeResource touches
            // the shared final file.
            val temporaryFile = File(resourceDirectory, "$resourceKey.${UUID.randomUUID()}.tmp")
            // The constructor opens the output stream and can throw; that failure, like a failed
            // mkdirs, ends in a logged null.
            return ResourceWriter(
                cacheDirectory,
                taskFileName,
                taskKey,
                resourceKey,
                resourceType,
                originalUrl,
                rangeHeader,
                finalFile,
                temporaryFile,
                index,
            )
        } catch (error: Throwable) {
            FileLogger.instance.logVerbose(
                "TrimPlayCache",
                "fncache http proxy create resource writer failed taskKey=$taskKey resourceKey=$resourceKey error=$error",
            )
            return null
        }
    }

    fun getCompleteResource(taskKey: String, resourceKey: String): CacheResource? {
        val cacheEntry = index.getResource(taskKey, resourceKey) ?: return null
        // Entries that are not COMPLETED or whose file fails the check are purged here, so the
        // next lookup misses as well.
        if (cacheEntry.status != ResourceStatus.COMPLETED || !isFileComplete(cacheEntry)) {
            deleteCacheResource(cacheEntry)
            return null
        }
        // A failed access-time update is ignored and still counts as a hit.
        try {
            index.updateResourceAccessTime(taskKey, resourceKey, System.currentTimeMillis())
        } catch (_: Throwable) {
        }
        return cacheEntry
    }

    fun openResourceStream(resource: CacheResource): InputStream? {
        // Checked again because the caller may hold a CacheResource obtained earlier, whose file
        // could be gone or short by now.
        if (!isFileComplete(resource)) {
            deleteCacheResource(resource)
            return null
        }
        return try {
            FileInputStream(resource.filePath)
        } catch (_: Throwable) {
            null
        }
    }

    @Throws(IOException::class)
    fun readResourceBytes(resource: CacheResource, maxSize: Int): ByteArray? {
        // The recorded length is compared first so oversized files are never read; null also
        // results when the stream cannot be opened or the bytes read differ in count from
        // cachedLength.
        if (resource.cachedLength > maxSize) {
            return null
        }
        return openResourceStream(resource)?.use { input ->
            val data = input.readBytes()
            if (data.size.toLong() != resource.cachedLength) {
                null
            } else {
                data
            }
        }
    }

    fun findPlaylistUrl(taskKey: String): String? {
        // Playlist URLs are only handed out for tasks in the REUSABLE state.
        if (index.getHlsTask(taskKey)?.state != HlsTaskState.REUSABLE) {
            return null
        }
        for (cacheEntry in index.getResources(taskKey)) {
            if (cacheEntry.resourceType != ResourceType.PLAYLIST || cacheEntry.status != ResourceStatus.COMPLETED) {
                continue
            }
            if (!isFileComplete(cacheEntry)) {
                deleteCacheResource(cacheEntry)
                continue
            }
            try {
                index.updateResourceAccessTime(taskKey, cacheEntry.resourceKey, System.currentTimeMillis())
            } catch (_: Throwable) {
            }
            // The first valid completed playlist with an http or https URL wins, in getResources
            // order; entries with other schemes are skipped but stay cached.
            cacheEntry.url?.takeIf(::isHttpUrl)?.let { return it }
        }
        return null
    }

    fun isReusable(taskKey: String): Boolean {
        return index.getHlsTask(taskKey)?.state == HlsTaskState.REUSABLE
    }

    fun invalidateIfNotReusable(taskKey: String) {
        // Tasks unknown to the index are left untouched; PROVISIONAL and DIRTY tasks lose their
        // files and index data.
        val taskEntry = index.getHlsTask(taskKey) ?: return
        if (taskEntry.state != HlsTaskState.REUSABLE) {
            deleteTaskFiles(taskKey)
        }
    }

    fun markProvisional(taskKey: String) {
        // REUSABLE tasks keep their cache; a known non-reusable task is wiped, and an unknown task
        // is wiped only if resources for it are still indexed.
        when (index.getHlsTask(taskKey)?.state) {
            HlsTaskState.REUSABLE -> return
            HlsTaskState.PROVISIONAL,
            HlsTaskState.DIRTY,
            -> deleteTaskFiles(taskKey)
            null -> {
                if (index.hasResource(taskKey)) {
                    deleteTaskFiles(taskKey)
                }
            }
        }
        val now = System.currentTimeMillis()
        // The entry is rebuilt from scratch, so seekCount and completedTime start again at zero.
        index.putHlsTask(
            CacheTaskEntry(
                taskKey = taskKey,
                state = HlsTaskState.PROVISIONAL,
                createTime = now,
                updateTime = now,
                seekCount = 0,
                completedTime = 0L,
            ),
        )
    }

    fun markReusable(taskKey: String) {
        val taskEntry = index.getHlsTask(taskKey) ?: return
        // A DIRTY task is wiped instead of promoted, and promotion keeps createTime and seekCount
        // from the existing entry.
        if (taskEntry.state == HlsTaskState.DIRTY) {
            deleteTaskFiles(taskKey)
            return
        }
        val now = System.currentTimeMillis()
        index.putHlsTask(
            taskEntry.copy(
                state = HlsTaskState.REUSABLE,
                updateTime = now,
                completedTime = now,
            ),
        )
    }

    /**
     * Returns true only when a known, non-reusable task was marked; each call bumps seekCount by
     * one.
     */
    fun markDirty(taskKey: String): Boolean {
        val taskEntry = index.getHlsTask(taskKey) ?: return false
        if (taskEntry.state == HlsTaskState.REUSABLE) {
            return false
        }
        val now = System.currentTimeMillis()
        val updatedEntry = taskEntry.copy(
            state = HlsTaskState.DIRTY,
            updateTime = now,
            seekCount = taskEntry.seekCount + 1,
        )
        deleteTaskFiles(taskKey)
        // Written after the wipe, so the DIRTY entry is what the index holds once deleteTaskFiles
        // has called removeTask.
        index.putHlsTask(updatedEntry)
        return true
    }

    /**
     * Only RESOURCE entries are considered, never PLAYLIST or SEGMENT, and each result carries the
     * stored range plus its overlap with the request.
     */
    private fun findUsableSegments(
        taskKey: String,
        originUrl: String,
        cacheKey: String?,
        requestedRange: InclusiveByteRange,
    ): List<CachedSegment> {
        val now = System.currentTimeMillis()
        return index.getResources(taskKey)
            .mapNotNull { resource ->
                if (resource.resourceType != ResourceType.RESOURCE || resource.status != ResourceStatus.COMPLETED ||
                    !matchesRequest(resource, originUrl, cacheKey)
                ) {
                    return@mapNotNull null
                }
                if (!isFileComplete(resource)) {
                    deleteCacheResource(resource)
                    return@mapNotNull null
                }
                val resourceRange = resolveSegmentRange(resource) ?: return@mapNotNull null
                val overlap = resourceRange.intersect(requestedRange) ?: return@mapNotNull null
                // The overlapping bytes must lie inside what was actually stored on disk.
                if (overlap.start - resourceRange.start + overlap.length > resource.cachedLength) {
                    return@mapNotNull null
                }
                try {
                    index.updateResourceAccessTime(taskKey, resource.resourceKey, now)
                } catch (_: Throwable) {
                }
                // The range field holds the overlap, so every segment already lies inside the
                // requested range.
                CachedSegment(resource, resourceRange, overlap)
            }
            .sortedWith(
                compareBy<CachedSegment> { it.range.start }
                    .thenByDescending { it.range.end },
            )
    }

    /**
     * Splits the requested range into parts served from cached resources and gaps that must be fetched.
     */
    fun planRangeRead(
        taskKey: String,
        originUrl: String,
        cacheKey: String?,
        requestedRange: InclusiveByteRange,
    ): List<RangePlan> {
        // Example: request 0..999 with segments 0..399, 200..599 and 800..999 gives Cached 0..399,
        // Cached 400..599, Fetch 600..799, Cached 800..999.
        var nextOffset = requestedRange.start
        val plans = mutableListOf<RangePlan>()
        for (segment in findUsableSegments(taskKey, originUrl, cacheKey, requestedRange)) {
            // A segment ending before nextOffset adds no new bytes.
            if (segment.range.end < nextOffset) {
                continue
            }
            if (segment.range.start > nextOffset) {
                plans += RangePlan.Fetch(InclusiveByteRange(nextOffset, segment.range.start - 1))
            }
            // The start is clipped to nextOffset so overlapping segments never serve a byte twice;
            // resourceRange is kept so reads can map back into the file.
            val coveredRange = InclusiveByteRange(maxOf(segment.range.start, nextOffset), segment.range.end)
            plans += RangePlan.Cached(segment.copy(range = coveredRange))
            nextOffset = coveredRange.end + 1
            if (nextOffset > requestedRange.end) {
                break
            }
        }
        // Covers the tail gap, or the whole request when no usable segment exists.
        if (nextOffset <= requestedRange.end) {
            plans += RangePlan.Fetch(InclusiveByteRange(nextOffset, requestedRange.end))
        }
        return plans
    }

    fun readSegmentBytes(segment: CachedSegment, offset: Long, length: Int): ByteArray? {
        // The offset is relative to the start of segment.range, not of the file.
        if (offset < 0 || offset >= segment.range.length || length <= 0) {
            return null
        }
        // Position of the segment's range inside the stored resource file.
        val rangeOffset = segment.range.start - segment.resourceRange.start
        val resourceOffset = rangeOffset + offset
        // Example: resourceRange 100..499, range 300..499, offset 50, length 1000 gives
        // rangeOffset 200, resourceOffset 250 and 150 readable bytes, i.e. file bytes 250 to 399.
        val readableLength = minOf(length.toLong(), segment.range.length - offset).toInt()
        // A read that would run past the stored bytes yields null, never a partial array.
        if (rangeOffset < 0 || resourceOffset < 0 || resourceOffset + readableLength > segment.resource.cachedLength) {
            return null
        }
        return try {
            RandomAccessFile(segment.resource.filePath, "r").use { file ->
                file.seek(resourceOffset)
                ByteArray(readableLength).also(file::readFully)
            }
        } catch (_: Throwable) {
            null
        }
    }

    private fun deleteTaskFiles(taskKey: String) {
        val taskFileName = CacheUtils.sha256Hex(taskKey)
        // Uses the same directory and name as the lock taken in ResourceWriter.complete, so
        // deleting a task directory and renaming a file into it run under one lock.
        FileLockExecutor.withLock(cacheDirectory, taskFileName) {
            File(cacheDirectory, taskFileName).deleteRecursively()
            index.removeTask(taskKey)
        }
    }

    private fun pathAndQuery(url: String): String {
        // Keeps the raw, still-encoded path and query and drops scheme, host, port and fragment;
        // for path /v/a.ts and query t=1 the result is /v/a.ts?t=1, and an unparseable string is
        // returned whole.
        return try {
            val uri = URI(url)
            buildString {
                append(uri.rawPath ?: "")
                if (uri.rawQuery != null) {
                    append('?')
                    append(uri.rawQuery)
                }
            }
        } catch (_: Throwable) {
            url
        }
    }

    private fun isHttpUrl(url: String): Boolean {
        return try {
            // The scheme comparison ignores case, and a URL without a scheme is not treated as
            // HTTP.
            URI(url).scheme?.lowercase(Locale.US) in setOf("http", "https")
        } catch (_: Throwable) {
            false
        }
    }

    private fun isFileComplete(resource: CacheResource): Boolean {
        return FileValidator.isFileComplete(resource)
    }

    /**
     * The largest total length among matching completed RESOURCE entries, or 0 when there are
     * none; the files are not checked here.
     */
    fun totalResourceLength(taskKey: String, originUrl: String, cacheKey: String?): Long {
        return index.getResources(taskKey)
            .asSequence()
            .filter { it.resourceType == ResourceType.RESOURCE && it.status == ResourceStatus.COMPLETED }
            .filter { matchesRequest(it, originUrl, cacheKey) }
            .mapNotNull { resourceTotalLength(it) }
            .maxOrNull() ?: 0L
    }

    private fun resourceTotalLength(cacheEntry: CacheResource): Long? {
        // A Content-Range total is preferred; otherwise a positive contentLength is used, and null
        // means the total is unknown.
        HeaderParser.parseContentRange(cacheEntry.responseHeaders.findHeader("Content-Range"))?.let {
            return it.totalLength
        }
        return cacheEntry.contentLength.takeIf { it > 0L }
    }

    private fun matchesRequest(
        resource: CacheResource,
        originUrl: String,
        cacheKey: String?,
    ): Boolean {
        // With a blank cacheKey, entries match only by exact URL; otherwise the key is recomputed
        // from the entry's own task and range header, so a URL on another host with the same path
        // and query under the same manifest key also matches.
        val normalizedCacheKey = cacheKey?.trim().orEmpty()
        if (normalizedCacheKey.isEmpty()) {
            return resource.url == originUrl
        }
        return resource.resourceKey == computeCacheKey(
            taskKey = resource.taskKey,
            originUrl = originUrl,
            rangeHeader = resource.rangeHeader,
            cacheKey = normalizedCacheKey,
        )
    }

    private fun resolveSegmentRange(resource: CacheResource): InclusiveByteRange? {
        // The Content-Range span is trusted only when the stored bytes cover all of it.
        HeaderParser.parseContentRange(resource.responseHeaders.findHeader("Content-Range"))?.let { contentRange ->
            if (contentRange.range.length <= resource.cachedLength) {
                return contentRange.range
            }
        }
        val totalLength = resourceTotalLength(resource) ?: return null
        val requested = resource.rangeHeader?.trim().orEmpty()
        if (requested.isEmpty()) {
            // With no Range header, the entry counts as the full body only when fully cached; for
            // example, total 1000 with 1000 bytes cached gives 0..999, while 600 bytes gives null.
            return if (resource.cachedLength >= totalLength) {
                InclusiveByteRange(0, totalLength - 1)
            } else {
                null
            }
        }
        // The request's Range is resolved against the total and accepted only when the stored
        // bytes cover the result.
        return HeaderParser.parseRange(requested)?.resolve(totalLength)?.takeIf { it.length <= resource.cachedLength }
    }

    /**
     * Builds the hashed resource key from the task, the origin URL (or HLS manifest key plus path)
     * and the optional range header.
     */
    fun computeCacheKey(
        taskKey: String,
        originUrl: String,
        rangeHeader: String?,
        cacheKey: String?,
    ): String {
        // Example: taskKey T, cacheKey " m1 " and a URL with path /a.ts hash the text
        // T|hlsManifest:m1|/a.ts; a blank cacheKey falls back to the full originUrl.
        val keyPart = cacheKey?.let {
            val normalized = it.trim()
            if (normalized.isEmpty()) {
                null
            } else {
                "hlsManifest:$normalized|${pathAndQuery(originUrl)}"
            }
        } ?: originUrl
        return CacheUtils.sha256Hex(
            buildString {
                append(taskKey)
                append('|')
                append(keyPart)
                // A null or blank range header adds nothing, so both give the same key; otherwise
                // the trimmed header is appended.
                if (!rangeHeader.isNullOrBlank()) {
                    append('|')
                    append(rangeHeader.trim())
                }
            },
        )
    }

    fun resolveResourceType(route: String, originUrl: String): ResourceType {
        // Only this exact route is a playlist; every other type is chosen by extension.
        if (route == "/fncache/proxy/playlist") {
            return ResourceType.PLAYLIST
        }
        val path = runCatching { URI(originUrl).path.orEmpty() }.getOrDefault("")
        // Lowercased text after the last dot of the decoded path; a path with no dot or a URL that
        // cannot be parsed gives an empty extension and therefore RESOURCE.
        val extension = path.substringAfterLast('.', "").lowercase(Locale.US)
        return if (extension in MEDIA_SEGMENT_EXTENSIONS) {
            ResourceType.SEGMENT
        } else {
            ResourceType.RESOURCE
        }
    }

    private fun deleteCacheResource(resource: CacheResource) {
        // The index entry is removed first, and a failed file delete is ignored.
        index.deleteResource(resource.taskKey, resource.resourceKey)
        try {
            File(resource.filePath).delete()
        } catch (_: Throwable) {
        }
    }

    fun buildResourceId(taskKey: String, resourceKey: String): String {
        // Includes the canonical cache directory, so ids from different cache directories never
        // collide.
        return "$cacheDirectoryPath|$taskKey|$resourceKey"
    }

    /**
     * Streams one response into its temporary file and, through complete, turns it into an indexed
     * COMPLETED entry at the final path. write, readBytes and complete share the instance lock, so
     * bytesWritten always matches what has reached the unbuffered FileOutputStream, and readBytes
     * can serve data while the download is still running. Once closed, further writes throw
     * IllegalStateException, and closeAndDelete abandons the temporary file.
     */
    internal class ResourceWriter @Throws(FileNotFoundException::class) constructor(
        private val cacheDirectory: File,
        private val taskFileName: String,
        private val taskKey: String,
        private val resourceKey: String,
        private val resourceType: ResourceType,
        private val originalUrl: String,
        private val rangeHeader: String?,
        private val finalFile: File,
        private val temporaryFile: File,
        private val index: CacheStore,
    ) {
        private val outputStream = FileOutputStream(temporaryFile)
        /**
         * Becomes the entry's cachedLength and bounds every readBytes call.
         */
        private var bytesWritten = 0L
        private var closed = false

        @Synchronized
        fun write(data: ByteArray, offset: Int, length: Int) {
            check(!closed) { "resource writer is closed" }
            outputStream.write(data, offset, length)
            bytesWritten += length.toLong()
        }

        @Synchronized
        fun getBytesWritten(): Long = bytesWritten

        @Synchronized
        fun closeAndDelete() {
            close()
            deleteTemporaryFile()
        }

        private fun deleteTemporaryFile() {
            try {
                temporaryFile.delete()
            } catch (_: Throwable) {
            }
        }

        private fun close(): Boolean {
            // Repeated calls return true without touching the stream.
            if (closed) {
                return true
            }
            // Set before flushing, so writes are refused whether or not the close succeeds.
            closed = true
            return try {
                outputStream.flush()
                outputStream.close()
                true
            } catch (_: Throwable) {
                try {
                    outputStream.close()
                } catch (_: Throwable) {
                }
                false
            }
        }

        @Synchronized
        fun complete(
            contentLength: Long,
            responseHeaders: Map<String, String?>,
        ): CacheResource? {
            // Resolved from the bytes written before closing; complete also closes the writer, so
            // it cannot be written to afterwards.
            val resourceContentLength = resolveContentLength(responseHeaders, contentLength, bytesWritten)
            // A failed close or too few bytes for the requested range drops the temporary file and
            // stores nothing.
            if (!close() || !isRangeCached(rangeHeader, resourceContentLength, bytesWritten)) {
                deleteTemporaryFile()
                return null
            }
            val now = System.currentTimeMillis()
            return FileLockExecutor.withLock(cacheDirectory, taskFileName) {
                finalizeResource(resourceContentLength, responseHeaders, now)
            }
        }

        private fun finalizeResource(
            contentLength: Long,
            responseHeaders: Map<String, String?>,
            now: Long,
        ): CacheResource? {
            // The old final file is removed first because File.renameTo does not reliably
            // overwrite an existing target on every platform.
            if (finalFile.exists() && !finalFile.delete()) {
                deleteTemporaryFile()
                return null
            }
            if (!temporaryFile.renameTo(finalFile)) {
                deleteTemporaryFile()
                return null
            }
            val cacheEntry = CacheResource(
                taskKey = taskKey,
                resourceKey = resourceKey,
                resourceType = resourceType,
                url = originalUrl,
                filePath = finalFile.absolutePath,
                rangeHeader = rangeHeader,
                contentLength = contentLength,
                cachedLength = bytesWritten,
                etag = responseHeaders.findHeader("ETag"),
                lastModified = responseHeaders.findHeader("Last-Modified"),
                responseHeaders = LinkedHashMap(responseHeaders),
                createTime = now,
                lastAccessTime = now,
                status = ResourceStatus.COMPLETED,
            )
            if (!index.putResource(cacheEntry)) {
                // After the rename no temporary file remains, so the final file is the one cleaned
                // up when the index rejects the entry.
                finalFile.delete()
                return null
            }
            // Touches the resources directory's modification time on every successful store.
            finalFile.parentFile?.setLastModified(now)
            return cacheEntry
        }

        @Synchronized
        fun readBytes(offset: Long, length: Int): ByteArray? {
            if (offset < 0 || length <= 0 || offset >= bytesWritten) {
                return null
            }
            // The temporary file is read until the rename, and the final file after it.
            val sourceFile = when {
                temporaryFile.exists() -> temporaryFile
                finalFile.exists() -> finalFile
                else -> return null
            }
            val readableLength = minOf(length.toLong(), bytesWritten - offset).toInt()
            return try {
                RandomAccessFile(sourceFile, "r").use { file ->
                    file.seek(offset)
                    ByteArray(readableLength).also(file::readFully)
                }
            } catch (_: Throwable) {
                null
            }
        }
    }

    companion object {
        private val MEDIA_SEGMENT_EXTENSIONS = setOf(
            "m4s",
            "mp4",
            "ts",
            "aac",
            "mp3",
            "ac3",
            "ec3",
        )

        fun Map<String, String?>.findHeader(name: String): String? {
            // Matches names ignoring case and returns the first match in iteration order; a null
            // value reads the same as a missing header.
            return entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
        }

        private fun isRangeCached(rangeHeader: String?, contentLength: Long, bytesWritten: Long): Boolean {
            // An empty body never counts as cached.
            if (bytesWritten <= 0L) {
                return false
            }
            if (rangeHeader.isNullOrBlank()) {
                // An unknown or non-positive length accepts any non-empty body; otherwise every
                // declared byte must have been written.
                return contentLength <= 0L || bytesWritten >= contentLength
            }
            val requestedRange = HeaderParser.parseRange(rangeHeader) ?: return false
            val resourceRange = requestedRange.resolve(contentLength) ?: return false
            return bytesWritten >= resourceRange.length
        }

        fun resolveContentLength(
            responseHeaders: Map<String, String?>,
            contentLength: Long,
            bytesWritten: Long,
        ): Long {
            // Example: a Content-Range total of 1000 gives 1000 even if only 100 bytes were
            // written; without that header, a contentLength of -1 and 100 bytes written give 100.
            HeaderParser.parseContentRange(responseHeaders.findHeader("Content-Range"))?.let {
                return it.totalLength
            }
            return if (contentLength > 0L) contentLength else bytesWritten
        }
    }
}
