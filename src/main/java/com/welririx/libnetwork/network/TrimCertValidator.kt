/*
 * Reads a custom certificate extension holding JSON with version, payload and sign fields. It then
 * compares sign, ignoring case, with CertSigner.computeSign over the subject CN, version and
 * payload. A missing extension, malformed JSON or an empty field gives false, while an empty CN
 * throws CertificateException instead.
 */
package com.welririx.libnetwork.network

import android.util.Log
import com.welririx.libnetwork.network.cert.CertSigner
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import org.json.JSONObject

object TrimCertValidator {
    private const val TRIM_EXTENSION_OID = "1.9.8.8.1.0.2.3"

    /**
     * Takes the first CN attribute value, so "CN=node1 ,O=x" gives "node1"; no match gives an
     * empty string.
     */
    private fun extractCN(principalName: String): String =
        Regex("""CN=([^,]+)""", RegexOption.IGNORE_CASE)
            .find(principalName)
            ?.groupValues
            ?.get(1)
            .orEmpty()
            .trim()

    // Strips the DER OCTET STRING tag and length header, if present.
    private fun parseOctetString(extensionValue: ByteArray): ByteArray {
        if (extensionValue.size < 2 || extensionValue[0] != 0x04.toByte()) return extensionValue

        // In the short form a length below 0x80 fits in the second byte. In the long form the low
        // seven bits count the length bytes that follow, so 0x81 means one more byte and the
        // content starts at offset 3.
        val firstLengthOctet = extensionValue[1].toInt() and 0xFF
        val contentOffset =
            if (firstLengthOctet < 0x80) {
                2
            } else {
                val lengthBytes = firstLengthOctet and 0x7F
                2 + lengthBytes
            }
        return extensionValue.copyOfRange(contentOffset, extensionValue.size)
    }

    @Throws(CertificateException::class)
    fun validate(cert: X509Certificate): Boolean {
        val extensionValue = cert.getExtensionValue(TRIM_EXTENSION_OID) ?: return false
        val rawJson = parseOctetString(extensionValue).toString(Charsets.UTF_8)

        val json =
            try {
                JSONObject(rawJson)
            } catch (_: Exception) {
                return false
            }

        val version = json.optString("version", "")
        val payload = json.optString("payload", "")
        val sign = json.optString("sign", "")

        if (version.isEmpty() || payload.isEmpty() || sign.isEmpty()) return false

        val cn = extractCN(cert.subjectX500Principal.name)
        if (cn.isEmpty()) throw CertificateException("Certificate CN is empty")

        val signHex = CertSigner.computeSign(cn, version, payload)
        val result = signHex.equals(sign, ignoreCase = true)

        Log.i("network:Validator", "result=$result")

        return result
    }
}
