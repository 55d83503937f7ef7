package com.welririx.libnetwork.network.interceptor

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/** Checks that a resolved address of a host answers a request for that host. */
object IpValidator {
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .build()

    /**
     * Requests `http(s)://hostname[:port]path` through `ip` alone (the host name still goes to TLS
     * and the Host header); true when it answers with a 2xx status.
     */
    fun validate(ip: String, hostname: String, port: String?, path: String, https: Boolean): Boolean {
        return try {
            val address = InetAddress.getByName(ip)
            val url = HttpUrl.Builder()
                .scheme(if (https) "https" else "http")
                .host(hostname)
                .apply { if (port != null) this.port(port.toInt()) }
                .encodedPath(path)
                .build()
            client.newBuilder().dns(object : Dns { override fun lookup(hostname: String) = listOf(address) }).build()
                .newCall(Request.Builder().url(url).build())
                .execute()
                .use { it.isSuccessful }
        } catch (e: Exception) {
            false
        }
    }
}
