/*
 * Implements X509TrustManager with empty check methods, so no chain is rejected, and returns no
 * accepted issuers. The class never reads name.
 */
package unnamed

import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/** Accepts every certificate; [name] only labels it. */
class TrustAllManager(val name: String) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
}
