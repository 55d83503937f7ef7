/*
 * Builds and reuses OkHttp-backed streaming clients, keyed by the config the registry resolves
 * plus the timeouts, the retry flag and whether a context was supplied. When configure() or
 * updateProxy() changes a registered endpoint, every cached client on that endpoint is evicted, so
 * the next get() builds a new one. get() first looks up without locking, then resolves and builds
 * while holding the clients lock, which configure() and updateProxy() also hold while they change
 * the registry.
 */
package com.welririx.libnetwork.network

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Caches streaming HTTP clients per resolved endpoint config and timeout settings.
 */
object StreamingHttpClientFactory {
    /**
     * Data-class equality means two calls share a client only when the config and every setting
     * match; appInfoEnabled becomes true once configure() has stored a context, so clients built
     * before and after that call never share a key.
     */
    data class ClientKey(
        val config: StreamingHttpConfig,
        val connectTimeoutMs: Long,
        val readTimeoutMs: Long,
        val writeTimeoutMs: Long,
        val retryOnConnectionFailure: Boolean,
        val appInfoEnabled: Boolean,
    )

    @Volatile
    private var applicationContext: Context? = null
    private val clients = ConcurrentHashMap<ClientKey, StreamingHttpClient>()

    @JvmStatic
    fun configure(context: Context, config: StreamingHttpConfig) {
        applicationContext = context.applicationContext
        synchronized(clients) {
            StreamingHttpConfigRegistry.register(config)?.let { endpoint ->
                removeClientsForEndpointLocked(endpoint)
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun get(
        originUrl: String,
        connectTimeoutMs: Long = 30_000,
        readTimeoutMs: Long = 60_000,
        writeTimeoutMs: Long = 30_000,
        retryOnConnectionFailure: Boolean = false,
    ): StreamingHttpClient {
        val registeredConfig = StreamingHttpConfigRegistry.resolve(originUrl)
        val registeredKey =
            ClientKey(
                config = registeredConfig,
                connectTimeoutMs = connectTimeoutMs,
                readTimeoutMs = readTimeoutMs,
                writeTimeoutMs = writeTimeoutMs,
                retryOnConnectionFailure = retryOnConnectionFailure,
                appInfoEnabled = applicationContext != null,
            )
        // Lock-free fast path; on a miss the block below builds the client while holding the lock.
        clients[registeredKey]?.let { return it }

        return synchronized(clients) {
            // Resolve again under the lock so a concurrent configure() or updateProxy() is observed.
            val config = StreamingHttpConfigRegistry.resolve(originUrl)
            // Only the config can differ between the two resolves; the timeouts, retry flag and
            // appInfoEnabled carry over from the first key.
            val key = registeredKey.copy(config = config)
            clients.getOrPut(key) {
                OkHttpStreamingHttpClient(
                    HttpUtil().initStreamingOkHttpClient(
                        applicationContext,
                        config.toHttpConfig(),
                        connectTimeoutMs,
                        readTimeoutMs,
                        writeTimeoutMs,
                        retryOnConnectionFailure,
                    ),
                )
            }
        }
    }

    private fun removeClientsForEndpointLocked(endpoint: String) {
        val normalized = StreamingHttpConfigRegistry.endpointKey(endpoint) ?: return
        clients.keys.filter {
            StreamingHttpConfigRegistry.endpointKey(it.config.baseUrl) == normalized
        }.forEach(clients::remove)
    }

    @JvmStatic
    fun updateProxy(baseUrl: String, proxyIP: String?, proxyPort: Int) {
        synchronized(clients) {
            StreamingHttpConfigRegistry.updateProxy(baseUrl, proxyIP, proxyPort)?.let(
                ::removeClientsForEndpointLocked,
            )
        }
    }
}

// Keeps the proxy only when it has a host and a valid port; otherwise clears it.
internal fun StreamingHttpConfig.normalized(): StreamingHttpConfig =
    if (proxyIP.isNotBlank() && proxyPort in 1..65535) this else copy(proxyIP = "", proxyPort = 0)

/**
 * Copies the fields one to one; registered configs have already passed through normalized(), so an
 * unusable proxy arrives as an empty host and port 0.
 */
internal fun StreamingHttpConfig.toHttpConfig(): HttpUtil.HttpConfig =
    HttpUtil.HttpConfig(
        endPoint = baseUrl,
        isTrustHost = isTrustHost,
        isDDNS = isDDNS,
        proxyIP = proxyIP,
        proxyPort = proxyPort,
    )
