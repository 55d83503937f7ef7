package com.welririx.libnetwork.network

import android.content.Context
import java.net.InetSocketAddress
import java.net.Proxy
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient
import unnamed.TrustAllManager

class HttpUtil {
    /** One server endpoint: whether its own certificate is trusted, whether it is a DDNS name, and its HTTP proxy. */
    data class HttpConfig(
        val endPoint: String,
        val isTrustHost: Boolean,
        val isDDNS: Boolean,
        val proxyIP: String,
        val proxyPort: Int,
    )

    /** An OkHttp client for streaming from the endpoint: no cache, the given timeouts, through its proxy if one is set. */
    fun initStreamingOkHttpClient(
        context: Context?,
        config: HttpConfig,
        connectTimeoutMs: Long,
        readTimeoutMs: Long,
        writeTimeoutMs: Long,
        retryOnConnectionFailure: Boolean,
    ): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeoutMs, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(retryOnConnectionFailure)
        if (config.proxyIP.isNotBlank()) {
            builder.proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress(config.proxyIP, config.proxyPort)))
        }
        if (config.isTrustHost) {
            val trustAll = TrustAllManager("streaming")
            val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
            builder.sslSocketFactory(ssl.socketFactory, trustAll).hostnameVerifier { _, _ -> true }
        }
        if (config.isDDNS) {
            builder.dns(Ipv4PriorityDns())
        }
        return builder.build()
    }
}
