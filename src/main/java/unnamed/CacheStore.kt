/*
 * Declares the cache index contract and the records it keeps. Resources are grouped under a task
 * key and looked up by task and resource key. HLS tasks carry a lifecycle state. Each enum stores
 * its value in the index and maps unknown values read back to a fallback rather than failing.
 */
package unnamed

/** The index of a cache directory's resources and HLS tasks, keyed by task. */
interface CacheStore {
    fun removeTask(taskKey: String): Boolean
    fun hasResource(taskKey: String): Boolean
    fun getResources(taskKey: String): List<CacheResource>
    fun getResource(taskKey: String, resourceKey: String): CacheResource?
    fun putResource(resource: CacheResource): Boolean
    fun updateResourceAccessTime(taskKey: String, resourceKey: String, lastAccessTime: Long): Boolean
    fun invalidateResource(taskKey: String, resourceKey: String): Boolean
    fun deleteResource(taskKey: String, resourceKey: String): Boolean
    fun getHlsTask(taskKey: String): CacheTaskEntry?
    fun putHlsTask(task: CacheTaskEntry): Boolean
}

/**
 * One stored file under taskKey; responseHeaders keeps upstream headers and allows null values.
 */
data class CacheResource(
    val taskKey: String,
    val resourceKey: String,
    val resourceType: ResourceType,
    val url: String,
    val filePath: String,
    val rangeHeader: String?,
    val contentLength: Long,
    val cachedLength: Long,
    val etag: String?,
    val lastModified: String?,
    val responseHeaders: Map<String, String?>,
    val createTime: Long,
    val lastAccessTime: Long,
    val status: ResourceStatus,
)

data class CacheTaskEntry(
    val taskKey: String,
    val state: HlsTaskState,
    val createTime: Long,
    val updateTime: Long,
    val seekCount: Int,
    val completedTime: Long,
)

/**
 * A piece of cached data inside a block file, located both by its position in the task and by its
 * offset in the block.
 */
data class CacheSpan(
    val blockIndex: Long,
    val blockStartPos: Long,
    val blockSize: Long,
    val positionInTask: Long,
    val blockOffset: Int,
    val length: Long,
    val filePath: String,
)

data class CacheTaskSummary(
    val taskKey: String,
    val fileName: String,
    val cachedSize: Long,
    val createTime: Long,
    val lastAccessTime: Long,
)

data class CacheStats(val totalSize: Long, val fileCount: Int)

enum class ResourceType(val value: String) {
    PLAYLIST("playlist"),
    SEGMENT("segment"),
    RESOURCE("resource");

    companion object {
        /**
         * Unknown or null values read back as RESOURCE; for example, fromValue("video") gives
         * RESOURCE.
         */
        fun fromValue(value: String?): ResourceType = entries.firstOrNull { it.value == value } ?: RESOURCE
    }
}

enum class ResourceStatus(val value: Int) {
    COMPLETED(1),
    INVALID(2);

    companion object {
        /**
         * Any other stored number, for example 0, reads as INVALID, so an unrecognised status is
         * never read as complete.
         */
        fun fromValue(value: Int): ResourceStatus = entries.firstOrNull { it.value == value } ?: INVALID
    }
}

enum class HlsTaskState(val value: Int) {
    PROVISIONAL(0),
    DIRTY(1),
    REUSABLE(2);

    companion object {
        /**
         * Unknown numbers read as PROVISIONAL; for example, fromValue(5) gives PROVISIONAL.
         */
        fun fromValue(value: Int): HlsTaskState = entries.firstOrNull { it.value == value } ?: PROVISIONAL
    }
}
