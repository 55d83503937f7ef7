package unnamed

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** Runs work on one cache task's files under a lock per (directory, task file name), in this process. */
object FileLockExecutor {
    private val locks = ConcurrentHashMap<String, Any>()

    fun <T> withLock(cacheDirectory: File, fileName: String, action: () -> T): T =
        synchronized(locks.computeIfAbsent("${cacheDirectory.absolutePath}/$fileName") { Any() }) { action() }
}
