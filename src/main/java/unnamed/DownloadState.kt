/*
 * Download lifecycle states: idle, ready, progress against a maximum, finished with its apk file,
 * or failed.
 */
package unnamed

import java.io.File

sealed class DownloadState {
    object Idle : DownloadState()
    object Ready : DownloadState()
    data class Downloading(val max: Int, val progress: Int) : DownloadState()
    class Downloaded(val apk: File) : DownloadState()
    data class Error(val e: Throwable) : DownloadState()
}
