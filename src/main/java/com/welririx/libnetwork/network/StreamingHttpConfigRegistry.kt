/*
 * Stores one normalized config per endpoint key (scheme, lowercase host, explicit or default port)
 * and answers lookups for any URL on that endpoint. register() and updateProxy() return the base
 * URL only when the stored value actually changed, and the client factory uses that result to
 * evict cached clients.
 */
package com.welririx.libnetwork.network

import java.net.URI
import java.util.concurrent.ConcurrentHashMap

object StreamingHttpConfigRegistry {
    private val configs = ConcurrentHashMap<String, StreamingHttpConfig>()

    private fun transportBaseUrl(url: String): String =
        runCatching {
            val parsed = URI(url)
            val scheme = parsed.scheme
            val authority = parsed.rawAuthority
            if (scheme != null && authority != null) "$scheme://$authority/" else url
        }.getOrDefault(url)

    internal fun endpointKey(url: String): String? =
        runCatching {
            val parsed = URI(url)
            val scheme = parsed.scheme?.lowercase() ?: return@runCatching null
            val host = parsed.host?.lowercase() ?: return@runCatching null
            val port = parsed.port.takeIf { it >= 0 } ?: when (scheme) {
                "http" -> 80
                "https" -> 443
                else -> return@runCatching null
            }
            "$scheme://$host:$port"
        }.getOrNull()

    fun register(config: StreamingHttpConfig): String? {
        val key = endpointKey(config.baseUrl) ?: return null
        val normalized = config.normalized()
        // put returns the previous value; if it equals the new data class nothing changed, null is
        // returned and no clients are evicted.
        return config.baseUrl.takeIf { configs.put(key, normalized) != normalized }
    }

    fun resolve(originUrl: String): StreamingHttpConfig {
        val key = endpointKey(originUrl)
        return key?.let(configs::get) ?: StreamingHttpConfig(baseUrl = transportBaseUrl(originUrl))
    }

    fun updateProxy(baseUrl: String, proxyIP: String?, proxyPort: Int): String? {
        val key = endpointKey(baseUrl) ?: return null
        var changed = false
        // Only an already registered endpoint is updated; for an absent key changed stays false
        // and null is returned.
        configs.computeIfPresent(key) { _, current ->
            current.copy(proxyIP = proxyIP.orEmpty(), proxyPort = proxyPort)
                .normalized()
                .also { changed = it != current }
        }
        return baseUrl.takeIf { changed }
    }
}
