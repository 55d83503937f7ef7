/*
 * Per-endpoint connection settings; empty proxyIP and port 0 mean no proxy.
 */
package com.welririx.libnetwork.network

data class StreamingHttpConfig(
    val baseUrl: String,
    val isTrustHost: Boolean = false,
    val isDDNS: Boolean = false,
    val proxyIP: String = "",
    val proxyPort: Int = 0,
)
