/*
 * Holds one proxy session's settings as an immutable value: the origin URL and headers, an
 * optional cache directory with size and task-count limits, and creation and last-request times.
 * toString prints every field, headers included.
 */
package unnamed

import java.io.File

data class HttpProxySession(
    val sessionKey: String,
    val taskKey: String,
    val originUrl: String,
    val headers: Map<String, String>,
    val cacheDirectory: File?,
    val maxSizeBytes: Long,
    val maxTaskCount: Int,
    val createdAtMs: Long,
    val lastRequestAtMs: Long
) {
    override fun toString(): String {
        return "FnCacheHttpProxySession(sessionKey=$sessionKey, taskKey=$taskKey, originUrl=$originUrl, " +
            "headers=$headers, cacheDirectory=$cacheDirectory, maxSizeBytes=$maxSizeBytes, " +
            "maxTaskCount=$maxTaskCount, createdAtMs=$createdAtMs, lastRequestAtMs=$lastRequestAtMs)"
    }
}
