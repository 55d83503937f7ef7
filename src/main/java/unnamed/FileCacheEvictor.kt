/*
 * Keeps a holder count for each cached file and trims cache directories in the background to size
 * and task-count limits, skipping files that are still held. acquire and release change counts
 * keyed by buildKey. requestEviction stores the newest limits for each directory and queues at
 * most one worker job per directory, and that job runs evictDirectoryAsync. Both maps are touched
 * only under lock, and the worker checks isReferenced again under the per-file lock before it
 * removes anything.
 */
package unnamed

import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object FileCacheEvictor {
    /**
     * With a single worker thread, eviction jobs run one after another, even for different
     * directories.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "FnCacheTaskEviction")
    }
    private val lock = Any()
    /**
     * Maps buildKey strings to holder counts; an entry exists only while its count is at least
     * one, because release removes it instead of storing zero.
     */
    private val refCounts = mutableMapOf<String, Int>()
    /**
     * Keyed by absolute directory path; each entry holds the newest pending request and whether a
     * worker job already owns that directory.
     */
    private val evictionRequests = mutableMapOf<String, EvictionState>()

    class EvictionState(
        var request: EvictionRequest? = null,
        var scheduled: Boolean = false,
    )

    data class EvictionRequest(
        val cacheDirectory: File,
        val maxSizeBytes: Long,
        val maxTaskCount: Int,
    )

    fun acquire(cacheDirectory: File, fileName: String) {
        synchronized(lock) {
            val key = buildKey(cacheDirectory, fileName)
            refCounts[key] = (refCounts[key] ?: 0) + 1
        }
    }

    /**
     * Returns true when no holders remain, including when the file was never acquired; for
     * example, after two acquire calls the first release gives false and the second gives true.
     */
    fun release(cacheDirectory: File, fileName: String): Boolean {
        synchronized(lock) {
            val key = buildKey(cacheDirectory, fileName)
            val current = refCounts[key] ?: return true
            return if (current > 1) {
                refCounts[key] = current - 1
                false
            } else {
                refCounts.remove(key)
                true
            }
        }
    }

    fun isReferenced(cacheDirectory: File, fileName: String): Boolean {
        return synchronized(lock) {
            refCounts.containsKey(buildKey(cacheDirectory, fileName))
        }
    }

    fun requestEviction(cacheDirectory: File, maxSizeBytes: Long, maxTaskCount: Int) {
        // A non-positive value disables that limit, so when both are disabled there is nothing to
        // enforce.
        if (maxSizeBytes <= 0L && maxTaskCount <= 0) return
        val cacheDirectoryPath = cacheDirectory.absoluteFile.path
        val request = EvictionRequest(cacheDirectory.absoluteFile, maxSizeBytes, maxTaskCount)
        // Later calls only overwrite the stored limits; a job is queued only when none owns this
        // directory yet, so a burst of calls produces one job that applies the newest limits.
        val shouldSchedule = synchronized(lock) {
            val state = evictionRequests.getOrPut(cacheDirectoryPath) { EvictionState() }
            state.request = request
            val wasScheduled = state.scheduled
            state.scheduled = true
            !wasScheduled
        }
        if (shouldSchedule) {
            executor.execute { evictDirectoryAsync(cacheDirectoryPath) }
        }
    }

    /**
     * Repeats eviction with the newest stored request until the request it just applied is still
     * the newest, then drops the directory's state so the next requestEviction schedules again.
     * Tasks are visited in the order getTaskSummaries returns them, stopping once both limits
     * hold. A failure is logged and does not end the loop.
     */
    fun evictDirectoryAsync(cacheDirectoryPath: String) {
        while (true) {
            val request = synchronized(lock) {
                evictionRequests[cacheDirectoryPath]?.request ?: return
            }
            runCatching {
                val referencedFileNames = getReferencedFileNamesIn(request.cacheDirectory)
                val taskStore = SqliteCacheStore.getOrCreate(request.cacheDirectory)
                val tasks = taskStore.getTaskSummaries()
                var totalSize = tasks.sumOf { it.cachedSize }
                var taskCount = tasks.size
                val rangeCache = FileRangeCache(request.cacheDirectory)
                for (task in tasks) {
                    if (withinLimits(totalSize, taskCount, request)) break
                    // Tasks held at the time of the getReferencedFileNamesIn snapshot are skipped.
                    if (task.fileName in referencedFileNames) continue
                    var evictedTask = false
                    FileLockExecutor.withLock(request.cacheDirectory, task.fileName) {
                        // Rechecked under the file lock because acquire may have run after
                        // getReferencedFileNamesIn took its snapshot.
                        if (isReferenced(request.cacheDirectory, task.fileName)) return@withLock
                        if (rangeCache.evictEntry(task.fileName)) {
                            // The database row is deleted only after evictEntry succeeds, so a
                            // failed evictEntry leaves the row and the running totals unchanged.
                            taskStore.deleteTasks(setOf(task.taskKey))
                            evictedTask = true
                        }
                    }
                    if (evictedTask) {
                        totalSize -= task.cachedSize
                        taskCount -= 1
                        FileLogger.instance.logVerbose(
                            "TrimPlayCache",
                            "fncache evict task file=${task.fileName} size=${task.cachedSize} " +
                                "totalSize=$totalSize taskCount=$taskCount source=database",
                        )
                    }
                }
            }.onFailure { throwable ->
                FileLogger.instance.logVerbose(
                    "TrimPlayCache",
                    "fncache task eviction failed dir=${request.cacheDirectory.path} error=$throwable",
                )
            }

            // Finish unless a newer request arrived for this directory while evicting.
            synchronized(lock) {
                val state = evictionRequests[cacheDirectoryPath] ?: return
                // This compares identity, so an equal but newer request from requestEviction is
                // still a different object and triggers another pass.
                if (state.request === request) {
                    evictionRequests.remove(cacheDirectoryPath)
                    return
                }
            }
        }
    }

    /**
     * Example: maxSizeBytes 100, maxTaskCount 0, totalSize 150 and taskCount 9 give sizeOk false
     * and countOk true, so eviction continues.
     */
    fun withinLimits(totalSize: Long, taskCount: Int, request: EvictionRequest): Boolean {
        val sizeOk = request.maxSizeBytes <= 0L || totalSize <= request.maxSizeBytes
        val countOk = request.maxTaskCount <= 0 || taskCount <= request.maxTaskCount
        return sizeOk && countOk
    }

    /**
     * Returns the text after the last slash of every key under this directory, taken as one
     * snapshot under lock.
     */
    fun getReferencedFileNamesIn(cacheDirectory: File): Set<String> {
        val prefix = cacheDirectory.absoluteFile.path
        return synchronized(lock) {
            refCounts.keys
                .asSequence()
                .filter { isInDirectory(prefix, it) }
                .map { it.substringAfterLast('/') }
                .toSet()
        }
    }

    private fun isInDirectory(directory: String, path: String): Boolean {
        return path.startsWith("$directory/")
    }

    private fun getParentPath(path: String): String {
        return path.substringBeforeLast('/')
    }

    fun buildKey(cacheDirectory: File, fileName: String): String {
        return "${cacheDirectory.absoluteFile.path}/$fileName"
    }
}
