package unnamed

/**
 * What the keep-alive notification tells: a download or an upload, running or done. No file names
 * its fields; these two are the fewest that pick one of trim_base_plugin's strings (downloading,
 * downloaded, uploading, uploaded), sent as their list under KeepAliveEntityCodec's type 128.
 */
data class KeepAliveEntity(
    /** An upload; false for a download. */
    val isUpload: Boolean,
    /** The transfer has finished. */
    val isDone: Boolean,
) {
    fun toList(): List<Any?> = listOf(isUpload, isDone)

    companion object {
        fun fromList(list: List<Any?>): KeepAliveEntity = KeepAliveEntity(list[0] as Boolean, list[1] as Boolean)
    }
}
