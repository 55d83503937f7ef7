/*
 * Tracks the current routes in a map keyed by uuid and logs each route callback. Push, show and
 * overlay changes store a route, pop removes one, and popAll or a cleared activity stack empties
 * the map. install registers the object as route observer and activity listener, and hands the
 * download plugin its socket factory and hostname verifier.
 */
package unnamed

import android.app.Activity
import com.welririx.libnetwork.network.TrimCertValidator
import com.welririx.libnetwork.network.createTrimCertSslSocketFactory
import com.lorviro.music.MainActivity
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory

internal object RouteManager : RouteListener, ActivityStackTracker.ActivityListener {
  /**
   * Keyed by route uuid, so routes without a uuid are logged but never stored.
   */
  private val routes = mutableMapOf<String, PlatformRouteSettings>()

  // 带签名扩展的证书不校验主机名，其余证书按平台规则校验
  private fun verifyHost(host: String, session: SSLSession): Boolean =
    (session.peerCertificates.firstOrNull() as? X509Certificate)?.let { TrimCertValidator.validate(it) } == true ||
      HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)

  override fun onStackChanged(clear: kotlin.Boolean, activity: Activity) {
    // Only a cleared stack empties the map, and other stack changes leave it as it is.
    if (clear) {
      routes.clear()
    }
  }

  override fun onForegroundChanged(foreground: kotlin.Boolean) {}

  override fun pop(data: PlatformRouteSettings?) {
    LogApiChannel.log("路由",  "pop: $data")
    data?.uuid?.let { uuid -> routes.remove(uuid) }
  }

  override fun popAll() {
    LogApiChannel.log("路由",  "popAll")
    routes.clear()
    // Besides clearing the map, this finishes every activity except MainActivity.
    ActivityStackTracker.instance.finishOtherActivities(MainActivity::class.java)
  }

  /**
   * Only logs, and the stored entry for the route is left unchanged.
   */
  override fun replace(data: PlatformRouteSettings, newRouteSettings: Any?) =
    LogApiChannel.log("路由",  "willPopCallback: $data, result=$newRouteSettings")

  override fun push(data: PlatformRouteSettings) =
    LogApiChannel.log("路由",  "push: $data").also { data.uuid?.let { uuid -> routes[uuid] = data } }

  override fun didShowRoute(data: PlatformRouteSettings) =
    LogApiChannel.log("路由",  "didShowRoute: $data").also { data.uuid?.let { uuid -> routes[uuid] = data } }

  override fun didChangeOverlayFlag(data: PlatformRouteSettings) =
    LogApiChannel.log("路由",  "didUpdateRouteSettings: $data").also {
      data.uuid?.let { uuid -> routes[uuid] = data }
    }

  fun install() {
    RouteObserverManager.instance.setNextObserver(this)
    ActivityStackTracker.instance.addListener(this)

    val socketFactory: SSLSocketFactory = createTrimCertSslSocketFactory().first
    // Accepts a host when the leaf certificate passes TrimCertValidator.validate, and otherwise
    // defers to the platform default verifier.
    val verifier = HostnameVerifier { host, session ->
      verifyHost(host, session)
    }
    TrimNativeDownloadPlugin.sslSocketFactory = socketFactory
    TrimNativeDownloadPlugin.hostnameVerifier = verifier
  }
}
