/*
 * Wraps one cache provider, chosen by cache type when built, with a per-business-key directory,
 * size and task limits and a free-space guard. HTTP URLs are resolved through the provider, and
 * the original URL is returned when the directory is not writable or space is low. A Builder trims
 * and validates the business key, picks the provider and computes the directory under the app
 * cache dir's "playcache" folder. The limits and cached readings are mutable, and a change of
 * limits releases the provider. The companion holds headers merged into every resolve, plus static
 * helpers that locate, inspect, read or clear cache directories without an instance.
 */
package unnamed

import android.content.Context
import com.welririx.libnetwork.network.StreamingHttpClientFactory
import com.welririx.libnetwork.network.StreamingHttpConfig
import java.io.File
import java.io.IOException

/**
 * Instances come only from Builder.build, which supplies the application context, the trimmed key
 * and the chosen provider.
 */
class TrimPlayCache private constructor(
    private val context: Context,
    private val businessKey: String,
    private val cache: FileCacheProvider,
    private var cacheDir: File,
    private var maxSize: Long,
    private var maxTaskCount: Int,
    private var minFreeSpace: Long,
) {
    /**
     * Wall-clock time of the last usable-space read; 0 means never read, which forces a read on
     * the first check.
     */
    private var lastSpaceCheckAt = 0L
    /**
     * Last usable-space reading in bytes, also written to the low-space log line in resolveUrl.
     */
    private var freeSpace = Long.MAX_VALUE
    /**
     * Memoized directory size used as the limit when maxSize is not positive; 0 means not yet
     * computed, and updateConfig resets it to 0.
     */
    private var cachedSize: Long = 0

    class Builder internal constructor(
        private val appContext: Context,
        private val businessKey: String,
    ) {
        private var customDir: File? = null
        private var cacheType = CacheType.FN_CACHE
        /**
         * 0 means no explicit limit, so getMaxCacheSize derives one from the directory.
         */
        private var maxSize = 0L
        private var maxCount = 0
        /**
         * Defaults to 100 MiB, that is 104,857,600 bytes.
         */
        private var minFreeSpace = DEFAULT_MIN_FREE_SPACE

        fun setMaxSize(maxSizeBytes: Long): Builder = apply {
            maxSize = maxSizeBytes
        }

        fun setMaxCount(maxTaskCount: Int): Builder = apply {
            maxCount = maxTaskCount
        }

        fun setCacheType(typeName: String?): Builder = apply {
            cacheType = parseCacheType(typeName)
        }

        fun build(): TrimPlayCache {
            // An empty key after trimming makes require throw IllegalArgumentException before any
            // provider or directory is created.
            val cleanKey = CacheUtils.trimKey(businessKey)
            require(cleanKey.isNotEmpty()) { "TrimPlayCache businessKey must not be empty." }
            val cacheImpl = createCacheImpl(cacheType)
            val appContext = appContext.applicationContext
            // An explicit directory wins; otherwise the path is playcache/<sanitized key>/<type
            // dir name> under the app cache dir.
            val cacheDir = customDir?.absoluteFile ?: getCacheDirFor(appContext.applicationContext, cleanKey, cacheType)
            return TrimPlayCache(
                context = appContext,
                businessKey = cleanKey,
                cacheDir = cacheDir,
                cache = cacheImpl,
                maxSize = maxSize,
                maxTaskCount = maxCount,
                minFreeSpace = minFreeSpace,
            )
        }
    }

    /**
     * Request headers override global ones with the same key while keeping global insertion order:
     * global {A:1,B:2} with request {B:3} gives {A:1,B:3}. Without global headers the request map,
     * even null, is returned as is.
     */
    fun mergeHeaders(requestHeaders: Map<String, String>?): Map<String, String>? {
        if (globalHeaders.isEmpty()) {
            return requestHeaders
        }
        val merged = LinkedHashMap<String, String>(globalHeaders)
        requestHeaders?.forEach { (key, value) ->
            merged[key] = value
        }
        return merged
    }

    /**
     * Each lifecycle call goes straight to the provider with no state kept here.
     */
    fun initCache() = cache.init()

    fun releaseCache() = cache.release()


    fun stopCache() {
        cache.stop()
    }

    fun startCache() {
        cache.start()
    }

    fun resolveUrl(
        url: String,
        cacheKey: String?,
        requestHeaders: Map<String, String>?,
    ): String {
        // Non-HTTP URLs, such as local paths, bypass the cache untouched.
        if (!CacheUtils.isHttpUrl(url)) {
            return url
        }
        // A null or blank cacheKey falls back to the full URL as the key.
        val resolvedCacheKey = cacheKey?.takeIf { it.isNotBlank() } ?: run {
            FileLogger.instance.logVerbose("TrimPlayCache", "cacheKey is empty, fallback to url key. businessKey=$businessKey")
            url
        }
        if (!CacheUtils.isWritableDirectory(cacheDir)) {
            FileLogger.instance.logVerbose("TrimPlayCache", "cache directory is unavailable, fallback to origin. businessKey=$businessKey cacheDir=${cacheDir.path}")
            return url
        }
        // Checked after writability so the usable-space read only happens on a usable directory.
        if (!hasEnoughFreeSpace()) {
            FileLogger.instance.logVerbose("TrimPlayCache", "free space is too low, fallback to origin. businessKey=$businessKey cacheDir=${cacheDir.path} freeSpace=$freeSpace minFreeSpace=$minFreeSpace")
            return url
        }
        // A non-positive configured limit becomes the measured directory size.
        val maxSize = getMaxCacheSize()
        return cache.resolve(
            context = context,
            url = url,
            cacheKey = resolvedCacheKey,
            requestHeaders = mergeHeaders(requestHeaders),
            cacheDir = cacheDir,
            maxSize = maxSize,
            maxTaskCount = maxTaskCount,
        )
    }

    /**
     * Changes size and task limits while keeping the current minimum free space.
     */
    fun configure(maxSizeBytes: Long, maxTaskCount: Int) {
        updateConfig(
            maxSize = maxSizeBytes,
            maxTaskCount = maxTaskCount,
        )
    }

    /**
     * Each parameter defaults to the current value, so callers can change just one limit.
     */
    fun updateConfig(
        maxSize: Long = this.maxSize,
        maxTaskCount: Int = this.maxTaskCount,
        minFreeSpace: Long = this.minFreeSpace,
    ) {
        // Identical values return early, so the provider is not released needlessly.
        if (this.maxSize == maxSize && this.maxTaskCount == maxTaskCount && this.minFreeSpace == minFreeSpace) {
            return
        }
        this.maxSize = maxSize
        this.maxTaskCount = maxTaskCount
        // Negative values become 0, which turns off the free-space check.
        this.minFreeSpace = minFreeSpace.coerceAtLeast(0)
        // Clearing the cached size forces a fresh measurement; the new limits reach the provider
        // only as arguments of later resolve calls.
        cachedSize = 0
        cache.release()
    }

    // Falls back to a size derived from the cache directory when no explicit limit is set.
    fun getMaxCacheSize(): Long {
        if (maxSize > 0) {
            return maxSize
        }

        // A directory measured as 0 bytes stays uncached and is measured again on every call.
        if (cachedSize <= 0)
            cachedSize = CacheUtils.calculateCacheSize(cacheDir)

        return cachedSize
    }

    // The usable space is re-read at most once every 5 seconds.
    fun hasEnoughFreeSpace(): Boolean {
        // A non-positive threshold disables the check.
        if (minFreeSpace <= 0) {
            return true
        }
        val now = System.currentTimeMillis()
        // With a read at t=1000, calls up to t=5999 reuse freeSpace, and t=6000 reads again.
        if (lastSpaceCheckAt <= 0 || now - lastSpaceCheckAt >= 5_000L) {
            lastSpaceCheckAt = now
            freeSpace = cacheDir.usableSpace
        }
        return freeSpace >= minFreeSpace
    }

    companion object {
        private const val MIN_FREE_SPACE_MB = 100L
        private const val DEFAULT_MIN_FREE_SPACE = MIN_FREE_SPACE_MB * 1024 * 1024
        /**
         * Shared by all instances and replaced whole by setHeaders, so readers see either the old
         * map or the new one.
         */
        @Volatile
        private var globalHeaders: Map<String, String> = emptyMap()

        @JvmStatic
        fun createBuilder(context: Context, businessKey: String) =
            Builder(context, businessKey)

        /**
         * Pairs with a blank key or value are dropped, and null clears the headers, which makes
         * mergeHeaders return request headers unchanged.
         */
        fun setHeaders(headers: Map<String, String>?) {
            globalHeaders = headers
                ?.filterNot { (key, value) -> key.isBlank() || value.isBlank() }
                ?.let(::LinkedHashMap)
                .orEmpty()
        }

        /**
         * Passes server settings to StreamingHttpClientFactory; nothing is stored here.
         */
        fun configureServer(
            context: Context,
            baseUrl: String,
            isTrustHost: Boolean,
            isDDns: Boolean,
        ) {
            StreamingHttpClientFactory.configure(context, StreamingHttpConfig(baseUrl, isTrustHost, isDDns))
        }

        fun updateProxy(baseUrl: String, proxyIP: String?, proxyPort: Int) {
            StreamingHttpClientFactory.updateProxy(baseUrl, proxyIP, proxyPort)
        }

        /**
         * Without dirPath the key is trimmed and validated through getCacheFileFor, which throws
         * on an empty key; an explicit dirPath skips the key entirely.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun deleteCacheFile(
            context: Context,
            businessKey: String,
            cacheTypeName: String?,
            dirPath: String?,
        ) {
            val cacheType = parseCacheType(cacheTypeName)
            val cacheDir = if (dirPath.isNullOrBlank()) {
                getCacheFileFor(context, businessKey, cacheType.name)
            } else {
                File(dirPath).absoluteFile
            }
            CacheFileCleaner.clearDirectory(cacheDir)
        }

        /**
         * Walks playcache/<business>/<type>, treating a missing or unreadable level as empty via
         * orEmpty.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun clearAllCacheDirs(context: Context) {
            val playCacheDir = File(context.applicationContext.cacheDir, "playcache")
            val businessDirs = playCacheDir.listFiles().orEmpty().filter { it.isDirectory }
            for (businessDir in businessDirs) {
                val typeDirs = businessDir.listFiles().orEmpty()
                for (cacheDir in typeDirs) {
                    // FN_CACHE directories are emptied and removed only if nothing remains; any
                    // other entry has its SQLite store closed before deletion.
                    if (cacheDir.name == CacheType.FN_CACHE.dirName) {
                        CacheFileCleaner.clearDirectory(cacheDir)
                        cacheDir.deleteIfEmpty()
                    } else {
                        SqliteCacheStore.close(cacheDir)
                        FileDeleter.delete(cacheDir)
                    }
                }
                // Parents are removed bottom-up and only when empty, so unrelated leftovers keep
                // them alive.
                businessDir.deleteIfEmpty()
            }
            playCacheDir.deleteIfEmpty()
        }

        /**
         * Looks in the FN_CACHE_HTTP_PROXY directory unless dirPath is given, returning null for a
         * blank key or a missing directory.
         */
        fun readCachedText(
            context: Context,
            businessKey: String,
            cacheKey: String,
            dirPath: String? = null,
        ): String? {
            val cleanKey = CacheUtils.trimKey(businessKey)
            val key = cacheKey.trim()
            if (cleanKey.isEmpty() || key.isEmpty()) return null

            val cacheDir = if (dirPath.isNullOrBlank()) {
                getCacheDirFor(context.applicationContext, cleanKey, CacheType.FN_CACHE_HTTP_PROXY)
            } else {
                File(dirPath).absoluteFile
            }

            if (!cacheDir.isDirectory) return null

            return HttpResourceCache(cacheDir).findPlaylistUrl(key)
        }

        /**
         * Java-friendly form that always uses the default directory.
         */
        @JvmStatic
        fun readCachedContent(
            context: Context,
            businessKey: String,
            cacheKey: String,
        ): String? = readCachedText(context, businessKey, cacheKey)

        @JvmStatic
        fun getCacheStatus(
            context: Context,
            businessKey: String,
            cacheTypeName: String?,
            dirPath: String?,
        ): CacheInfo {
            val cleanKey = CacheUtils.trimKey(businessKey)
            require(cleanKey.isNotEmpty()) { "TrimPlayCache businessKey must not be empty." }
            val cacheType = parseCacheType(cacheTypeName)
            val dir = if (dirPath.isNullOrBlank()) {
                getCacheDirFor(context.applicationContext, cleanKey, cacheType)
            } else {
                File(dirPath).absoluteFile
            }
            // Checked before the stats, whose store would create the directory.
            val exists = dir.exists()
            val usage = if (exists) readCacheStats(dir) else CacheStats(0L, 0)
            // Free space comes from the nearest existing ancestor, since usableSpace reports 0 for
            // a path that does not exist.
            return CacheInfo(
                businessKey = cleanKey,
                providerType = cacheType.name,
                cacheDirPath = dir.path,
                exists = exists,
                sizeBytes = usage.totalSize,
                fileCount = usage.fileCount,
                freeSpaceBytes = generateSequence(dir) { it.parentFile }.first { it.exists() }.usableSpace,
            )
        }

        /**
         * The key is sanitized into a single path segment under playcache.
         */
        private fun getBaseDir(context: Context, businessKey: String): File =
            File(File(context.cacheDir, "playcache"), CacheUtils.sanitizeFileName(businessKey))

        private fun getCacheDirFor(
            context: Context,
            businessKey: String,
            cacheType: CacheType,
        ): File = File(getBaseDir(context, businessKey), cacheType.dirName)

        /**
         * Public form of the directory lookup that validates the key and parses the type name.
         */
        fun getCacheFileFor(
            context: Context,
            businessKey: String,
            cacheTypeName: String?,
        ): File {
            val cleanKey = CacheUtils.trimKey(businessKey)
            require(cleanKey.isNotEmpty()) { "TrimPlayCache businessKey must not be empty." }
            return getCacheDirFor(context.applicationContext, cleanKey, parseCacheType(cacheTypeName))
        }

        private fun readCacheStats(dir: File): CacheStats {
            val stats = SqliteCacheStore.getOrCreate(dir).getCacheStats()
            return CacheStats(stats.totalSize, stats.fileCount)
        }

        /**
         * Matches enum names case-insensitively, so "fn_cache_http_proxy" gives
         * FN_CACHE_HTTP_PROXY; null or unknown names give FN_CACHE.
         */
        private fun parseCacheType(value: String?): CacheType {
            return CacheType.entries.firstOrNull {
                it.name.equals(value, ignoreCase = true)
            } ?: CacheType.FN_CACHE
        }

        /**
         * The when is exhaustive, so a new CacheType needs a provider branch here.
         */
        private fun createCacheImpl(cacheType: CacheType): FileCacheProvider {
            return when (cacheType) {
                CacheType.FN_CACHE -> FnCacheResolver()
                CacheType.FN_CACHE_HTTP_PROXY -> HttpProxyCache()
            }
        }

        /**
         * Files and non-empty directories are left in place, and the delete result is ignored.
         */
        private fun File.deleteIfEmpty() {
            if (this.isDirectory && listFiles().orEmpty().isEmpty()) {
                delete()
            }
        }
    }
}
