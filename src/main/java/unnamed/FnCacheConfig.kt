package unnamed

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/** What the player's native fncache protocol needs for one resolved `fncache:` URL. */
data class FnCacheConfig(
    val sessionId: String,
    val originUrl: String,
    val fnCacheUrl: String,
    val connectionKey: String,
    val taskKey: String,
    val cacheDir: File,
    val headers: Map<String, String>,
    val maxSize: Long,
    val maxTaskCount: Int,
    val fillMode: FillMode,
    val evictionMode: EvictionMode,
    val missStrategy: MissStrategy,
    val cacheFileMaxSizeBytes: Long,
    val wholeTaskFullFillDelayMs: Long,
)

/** The configs of the resolved `fncache:` URLs, until their resolver's session is released. */
object FnCacheConfigs {
    private val configs = ConcurrentHashMap<String, FnCacheConfig>()

    fun register(config: FnCacheConfig) {
        configs[config.fnCacheUrl] = config
    }

    fun unregister(sessionId: String) {
        configs.values.removeIf { it.sessionId == sessionId }
    }

    @JvmStatic
    fun forUrl(url: String?): FnCacheConfig? = url?.let(configs::get)
}

enum class FillMode(val value: Int) { WHOLE_TASK(1) }

enum class EvictionMode(val value: Int) { TASK_LRU(1) }

enum class MissStrategy { WHOLE_TASK }
