/*
 * Creates a TLS SSLContext whose only trust manager is a new TrimCertTrustManager, and returns its
 * socket factory paired with that same manager instance.
 */
@file:JvmName("TrimCertValidatorKt")

package com.welririx.libnetwork.network

import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import unnamed.KeyValue
import unnamed.PairBuilder

fun createTrimCertSslSocketFactory(): KeyValue<SSLSocketFactory, TrimCertTrustManager> {
    val trustManager = TrimCertTrustManager()
    val sslContext = SSLContext.getInstance("TLS")
    sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
    return PairBuilder.of(sslContext.socketFactory, trustManager)
}
