package unnamed

/** One cache directory's status, as the channel handler sends it to Dart. */
class CacheInfo(
    val businessKey: String,
    val providerType: String,
    val cacheDirPath: String,
    @get:JvmName("exists") val exists: Boolean,
    val sizeBytes: Long,
    val fileCount: Int,
    val freeSpaceBytes: Long,
)
