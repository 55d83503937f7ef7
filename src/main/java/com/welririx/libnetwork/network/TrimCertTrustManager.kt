package com.welririx.libnetwork.network

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/** Trusts a server whose leaf certificate carries a valid signature extension (TrimCertValidator). */
class TrimCertTrustManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("Client certificates are not trusted")
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val leaf = chain?.firstOrNull() ?: throw CertificateException("Empty certificate chain")
        if (!TrimCertValidator.validate(leaf)) throw CertificateException("Certificate is not signed for this app")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
