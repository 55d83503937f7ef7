/*
 * Helpers for a disk cache: size it from free space, check or create its directory, test URLs for
 * an HTTP(S) scheme, and turn keys into safe file names.
 */
package unnamed

import android.net.Uri
import java.io.File
import java.security.MessageDigest
import kotlin.math.max
import kotlin.math.min

object CacheUtils {
    /** 控制总可用空间的最大占比 */
    private const val USABLE_FRACTION = 0.1

    /** 最小 1 字节、最大 512MB，按剩余空间的比例计算 */
    fun calculateCacheSize(cacheDirectory: File): Long {
        // Example: 2 GB usable gives 200 MB; 8 GB gives 800 MB, clamped to 512 MB; a full disk
        // gives 0, raised to 1.
        val availBytes = cacheDirectory.usableSpace
        val tenth      = (availBytes * USABLE_FRACTION).toLong()   // 10 %
        val targetCap  = min(tenth, 512L * 1024 * 1024)            // hard max 512 MB
        return max(targetCap, 1L)                                  // hard min 1 byte
    }


    /** 目录能用于写入缓存 */
    fun isWritableDirectory(directory: File): Boolean {
        return when {
            directory.exists() && !directory.isDirectory -> false
            // The missing directory is created as a side effect, so a true result means it now
            // exists.
            !directory.exists() && !directory.mkdirs() -> false
            else -> directory.canWrite()
        }
    }

    fun isHttpUrl(v: String?): Boolean {
        if (v.isNullOrBlank()) return false
        val scheme = Uri.parse(v).scheme
        // A null scheme, as for a bare path, compares unequal and yields false.
        return scheme.equals("http", true) || scheme.equals("https", true)
    }

    fun trimKey(businessKey: String): String = businessKey.trim()

    fun sanitizeFileName(value: String): String {
        val safe = value.replace(Regex("[^A-Za-z0-9._-]"), "_").trim('.', '_', '-')
        // Input like "..." reduces to empty, so the SHA-256 hex of the raw value keeps the name
        // non-empty.
        return safe.ifEmpty { sha256Hex(value) }
    }

    fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(
            value.toByteArray(
                Charsets.UTF_8
            )
        ).joinToString(separator = "") { "%02x".format(it) }
    }
}
