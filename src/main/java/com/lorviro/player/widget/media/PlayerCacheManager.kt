/*
 * Keeps a per-video disk cache in a fixed folder under the app's external cache directory, falling
 * back to the internal cache directory. getCacheRoot picks a writable root, getParentDir builds
 * the shared folder on it, and getPerVideoDir names each video's folder by the MD5 hex of its
 * trimmed key. Deletes run in the background on one shared coroutine scope, and any exception is
 * swallowed. calculateLegacyCacheSize derives a size limit from the free space on a path's volume.
 */
package com.lorviro.player.widget.media

import android.content.Context
import android.os.StatFs
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 视频缓存管理器。
 * - cacheDir 父文件夹：trim_video_cache
 * - 每个视频：父文件夹下使用 md5(key) 命名的子文件夹。
 */
object PlayerCacheManager {
    private const val PARENT_DIR_NAME = "trim_video_cache"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later clears still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * 清空所有视频缓存（异步）。
     */
    @JvmStatic
    fun clearAllCaches(context: Context) {
        scope.launch {
            try {
                // Passing false means a clear never creates the folder it is about to empty.
                val parent = getParentDir(context, createIfNotExists = false) ?: return@launch
                val children = parent.listFiles() ?: return@launch
                for (child in children) {
                    // Checked between entries so that a cancelled coroutine stops before deleting
                    // the next child.
                    if (!isActive) return@launch
                    if (child == null) continue
                    if (!child.exists()) continue
                    deleteRecursive(child)
                }
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    /**
     * 清空某个具体视频的缓存（异步）。
     *
     * 入参：通过 [getPerVideoDir] 获取到的“每个视频子文件夹”的路径（dirPath）。
     * 出参：无。
     */
    @JvmStatic
    fun clearCacheForVideo(dirPath: String?) {
        scope.launch {
            try {
                if (dirPath.isNullOrEmpty()) return@launch
                val dir = File(dirPath)
                if (!dir.exists()) return@launch
                deleteRecursive(dir)
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; delete
     * results are discarded, so leftovers go unreported.
     */
    private fun deleteRecursive(fileOrDir: File) {
        if (fileOrDir.isDirectory) {
            val children = fileOrDir.listFiles()
            if (children != null) {
                for (c in children) {
                    deleteRecursive(c)
                }
            }
        }
        fileOrDir.delete()
    }

    /**
     * Each candidate must exist, be a directory and be writable; if neither qualifies, the result
     * is null.
     */
    @JvmStatic
    fun getCacheRoot(context: Context): File? =
        context.externalCacheDir?.takeIf { it.exists() && it.isDirectory && it.canWrite() }
            ?: context.cacheDir?.takeIf { it.exists() && it.isDirectory && it.canWrite() }

    @JvmStatic
    fun getParentDir(context: Context, createIfNotExists: Boolean = true): File? {
        val root = getCacheRoot(context) ?: return null
        val parent = File(root, PARENT_DIR_NAME)
        if (createIfNotExists) parent.mkdirs()
        // The mkdirs result is ignored; this check alone decides success.
        return parent.takeIf { it.exists() && it.isDirectory && it.canWrite() }
    }

    /**
     * 获取某个视频（key）对应的子文件夹。
     *
     * 入参：key，去除首尾空白后取 md5 作为子文件夹名。
     * 出参：null 表示参数或文件系统不可用。
     */
    @JvmStatic
    fun getPerVideoDir(context: Context, key: String?): File? {
        // Trimming makes " a " and "a" map to the same folder; a null or blank key yields null.
        val k = key?.trim().orEmpty()
        if (k.isEmpty()) return null
        val parent = getParentDir(context) ?: return null
        val name = md5Hex(k)
        val child = File(parent, name)
        child.mkdirs()
        return child.takeIf { it.exists() && it.isDirectory && it.canWrite() }
    }

    fun calculateLegacyCacheSize(cacheDirPath: String): Long {
        try {
            val path = cacheDirPath.trim()
            if (path.isEmpty()) return 0L
            val f = File(path)
            if (!f.exists()) return 0L
            val stat = StatFs(f.absolutePath)
            val available = stat.availableBytes
            // Half the free bytes, capped at 1 GiB: 600 MiB free gives 300 MiB, and 4 GiB free
            // gives 1 GiB. A blank or missing path, or any error, gives 0.
            val size = (available * 0.5).toLong()
            return size.coerceAtMost(1024L * 1024L * 1024L)
        } catch (_: Exception) {
            return 0L
        }
    }

    fun md5Hex(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Each byte becomes two lowercase hex digits, so a 16-byte digest gives 32 characters.
            sb.append(String.format("%02x", b))
        }
        return sb.toString()
    }
}
