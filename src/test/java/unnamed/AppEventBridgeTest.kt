/*
 * Fires global events at the started launcher activity as Dart would and checks their effects.
 * Screen events change the status bar and the requested orientation, while login and logout change
 * the request headers, the play cache's merged headers, the server session and the streaming
 * endpoint config. A fresh launcher is started for each test, since JUnit makes one instance per
 * test.
 */
package unnamed

import android.content.pm.ActivityInfo
import android.view.WindowInsets
import com.lorviro.music.AppStartTest
import com.lorviro.music.FakeDart
import com.welririx.libnetwork.network.StreamingHttpConfigRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Global events fired by Dart on the started app, as MainActivity's AppEventBridge handles them. */
@RunWith(RobolectricTestRunner::class)
class AppEventBridgeTest {
    private val server = "http://music.test:5666/"
    private val main = AppStartTest.startLauncher()

    /**
     * A one-element list holding null is the reply expected when the handler takes the event
     * without error.
     */
    private fun fire(type: String, data: Map<String, Any?>? = null) = assertEquals(listOf(null),
        FakeDart().send("dev.flutter.pigeon.trim_base_plugin.GlobalEventBusSender.fire", listOf(GlobalEvent(type, data)), GlobalEventCodec))

    /**
     * The data keys are added after base_url, so a key in data would replace it.
     */
    private fun login(data: Map<String, Any?>) = fire("music_server_login", mapOf("base_url" to server) + data)

    private fun playCacheHeaders() = TrimPlayCache.createBuilder(main, "music").build().mergeHeaders(null)

    @Test
    fun statusBarAndOrientationFollowTheScreenEvents() {
        // Idling the main looper first lets the inset change reach the decor view before it is
        // read.
        val statusBarShown = { ShadowLooper.idleMainLooper(); main.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()) }
        fire("hide_status_bar", mapOf("is_hidden" to true))
        assertEquals(false, statusBarShown())
        fire("hide_status_bar", mapOf("is_hidden" to false))
        assertEquals(true, statusBarShown())

        fire("only_portrait", mapOf("is_only_portrait" to true))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        // Autorotate replaces the portrait lock, so the request becomes FULL_SENSOR.
        fire("should_autorotate", mapOf("is_autorotate" to true))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, main.requestedOrientation)
    }

    @Test
    fun loginReachesThePlayCacheHeadersAndEndpointAndLogoutClearsThem() {
        login(mapOf("headers" to mapOf("Authorization" to "t1", "X-Empty" to "null"), "login_token" to "l1", "is_trust_host" to true))
        // The X-Empty header, whose value is the string "null", is expected to be left out.
        val headers = mapOf("Authorization" to "t1")
        assertEquals(listOf(headers, headers, "l1"), listOf(RequestHeaders.headers(), playCacheHeaders(), ServerSession.getLoginToken()))
        val endpoint = StreamingHttpConfigRegistry.resolve("${server}music/song.flac")
        assertEquals(listOf(server, true, false), listOf(endpoint.baseUrl, endpoint.isTrustHost, endpoint.isDDNS))

        fire("music_server_logout")
        assertEquals(emptyMap<String, String>(), RequestHeaders.headers())
        assertNull(playCacheHeaders())
        assertEquals(listOf(null, ""), listOf(ServerSession.getLoginToken(), ServerSession.getBaseUrl()))
    }

    @Test
    fun aLoginWithoutHeadersKeepsTheCurrentOnes() {
        login(mapOf("headers" to mapOf("Authorization" to "t1"), "login_token" to "l1"))
        // This login has no headers key, so the earlier Authorization header stays while the token
        // becomes l2.
        login(mapOf("login_token" to "l2"))
        assertEquals(listOf(mapOf("Authorization" to "t1"), "l2"), listOf(playCacheHeaders(), ServerSession.getLoginToken()))
    }
}
