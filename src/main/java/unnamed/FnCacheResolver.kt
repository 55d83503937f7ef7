/*
 * Turns an origin URL and a cache key into a "fncache:" URL, and registers the matching cache
 * settings under this instance's session. resolve hashes the cache key into a connection key and
 * puts it in the URL fragment. It then logs the request and builds an FnCacheConfig from the
 * call's arguments plus the fixed defaults in config. It registers that config and returns the
 * URL. Every resolve through one instance shares sessionId, and release unregisters by that same
 * id.
 */
package unnamed

import android.content.Context
import android.net.Uri

import java.io.File
import java.util.UUID

/**
 * The constructor is internal, so only code in the same module can create a resolver.
 */
class FnCacheResolver internal constructor() : FileCacheProvider {

    /**
     * These are the per-instance settings; resolve copies each of them into every FnCacheConfig it
     * registers.
     */
    data class FnCacheProviderConfig(
        val fillMode: FillMode,
        val evictionMode: EvictionMode,
        val missStrategy: MissStrategy,
        val cacheFileMaxSizeBytes: Long,
        val wholeTaskFullFillDelayMs: Long
    ) {
        companion object {
            fun createDefault(): FnCacheProviderConfig = FnCacheProviderConfig(
                fillMode = FillMode.WHOLE_TASK,
                evictionMode = EvictionMode.TASK_LRU,
                missStrategy = MissStrategy.WHOLE_TASK,
                cacheFileMaxSizeBytes = 1024 * 1024, // 1MB default
                wholeTaskFullFillDelayMs = 10000
            )
        }
    }

    /**
     * Set once from createDefault, and nothing shown changes it, so every resolve uses the same
     * fill, eviction and miss modes.
     */
    private val config = FnCacheProviderConfig.createDefault()

 
    /**
     * Made once per resolver, so a second instance gets a separate session even for the same cache
     * keys.
     */
    private val sessionId: String = UUID.randomUUID().toString() // 随机分配

    override fun resolve(
        context: Context,
        originUrl: String,
        cacheKey: String,
        headers: Map<String, String>?,
        cacheDirectory: File,
        maxSize: Long,
        maxTaskCount: Int
    ): String {
        // The same cacheKey always hashes to the same hex string, so repeated resolves of one key
        // yield the same fragment.
        val connectionKey = CacheUtils.sha256Hex(cacheKey)
        val fnCacheUrl = "fncache:" + Uri.parse(originUrl)
            .buildUpon()
            .fragment("trim_fncache_connection=$connectionKey")
            .build()
            .toString()

        logResolveRequest(
            originUrl = originUrl,
            cacheKey = cacheKey,
            headers = headers,
            cacheDir = cacheDirectory,
            maxSize = maxSize,
            maxTaskCount = maxTaskCount
        )

        // A null headers argument is stored as an empty map, so the registered config never holds
        // null headers.
        val providerConfig = FnCacheConfig(
            sessionId = sessionId,
            originUrl = originUrl,
            fnCacheUrl = fnCacheUrl,
            connectionKey = connectionKey,
            taskKey = cacheKey,
            cacheDir = cacheDirectory,
            headers = headers ?: emptyMap(),
            maxSize = maxSize,
            maxTaskCount = maxTaskCount,
            fillMode = config.fillMode,
            evictionMode = config.evictionMode,
            missStrategy = config.missStrategy,
            cacheFileMaxSizeBytes = config.cacheFileMaxSizeBytes,
            wholeTaskFullFillDelayMs = config.wholeTaskFullFillDelayMs
        )
        // Registration happens before the URL is returned to the caller.
        FnCacheConfigs.register(providerConfig)
        // The connection key is logged only as a hash of the hex string, and the fncache URL only
        // as a hash.
        FileLogger.instance.logVerbose(
            "TrimPlayCache",
            "fncache enabled taskKey=$cacheKey connectionHash=${CacheUtils.sha256Hex(connectionKey)} " +
                "fnCacheUrlHash=${CacheUtils.sha256Hex(fnCacheUrl)}"
        )
        return fnCacheUrl
    }

    // 关闭 
    override fun release() {
        // Unregistration goes by session id rather than by cache key.
        FnCacheConfigs.unregister(sessionId)
    }

    /**
     * Only the URL's hash is logged.
     */
    fun logResolveRequest(
        originUrl: String,
        cacheKey: String,
        headers: Map<String, String>?,
        cacheDir: File,
        maxSize: Long,
        maxTaskCount: Int
    ) {
        // The cache key and directory are logged as plain text. Headers appear only as a count,
        // with null logged as 0.
        FileLogger.instance.logVerbose(
            "TrimPlayCache",
            "fncache resolve request key=$cacheKey cacheDir=${cacheDir.path} maxSize=$maxSize maxTaskCount=$maxTaskCount " +
                "fillMode=${config.fillMode.value} evictionMode=${config.evictionMode.value} " +
                "missStrategy=${config.missStrategy} cacheFileMaxSize=${config.cacheFileMaxSizeBytes} " +
                "fullFillDelayMs=${config.wholeTaskFullFillDelayMs} headers=${headers?.size ?: 0} urlHash=${CacheUtils.sha256Hex(originUrl)}"
        )
    }
}
