@file:JvmName("StreamingHttpClientFactoryKt")

package com.welririx.libnetwork.network

// Keeps the proxy only when it has a host and a valid port; otherwise clears it.
internal fun StreamingHttpConfig.normalized(): StreamingHttpConfig =
    if (proxyIP.isNotBlank() && proxyPort in 1..65535) this else copy(proxyIP = "", proxyPort = 0)

internal fun StreamingHttpConfig.toHttpConfig(): HttpUtil.HttpConfig =
    HttpUtil.HttpConfig(
        endPoint = baseUrl,
        isTrustHost = isTrustHost,
        isDDNS = isDDNS,
        proxyIP = proxyIP,
        proxyPort = proxyPort,
    )
