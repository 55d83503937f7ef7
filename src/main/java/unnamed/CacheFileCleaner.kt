package unnamed

import java.io.File
import java.io.IOException

object CacheFileCleaner {
    /** Empties a cache directory; its store is closed first, so the next use opens a fresh `cache.db`. */
    @Throws(IOException::class)
    fun clearDirectory(cacheDir: File) {
        SqliteCacheStore.close(cacheDir)
        cacheDir.listFiles()?.forEach { if (!it.deleteRecursively()) throw FileSystemException(it, null, "cannot delete") }
    }
}
