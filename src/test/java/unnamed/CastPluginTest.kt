/*
 * Drives the trim_cast_plugin method channel as Dart would, against in-process DLNA renderers and
 * Cast receivers, and collects what the plugin sends on its event channel. Each test resets the
 * shared online device lists, the tracked activities and the engine cache before starting the
 * launcher, so no state leaks between tests. call encodes a method call, dispatches it from Dart
 * and runs the main looper in virtual time until a reply arrives. taken reads the collected events
 * by type, and clearEvents empties the list between phases because taken never does.
 */
package unnamed

import android.os.Looper
import com.lorviro.music.AppStartTest
import com.lorviro.music.FakeDart
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CastPluginTest {
    private val livingRoom = InProcessRenderer("uuid:living-room", "living-room.renderer", "MediaRenderer")
    private val kitchen = InProcessRenderer("uuid:kitchen", "kitchen.renderer", "MediaRenderer")
    /**
     * Its TRIM_TV type keeps it out of the found devices, which list only the two MediaRenderers.
     */
    private val hidden = InProcessRenderer("uuid:own-tv", "own-tv.renderer", "TRIM_TV")
    private lateinit var dart: FakeDart
    private lateinit var events: MutableList<Any?>

    @Before
    fun start() {
        // The online list is shared and static, so it is refilled here for every test.
        InProcessRenderer.online.apply { clear(); addAll(listOf(livingRoom, kitchen, hidden)) }
        InProcessCastReceiver.online.clear()
        ActivityTracker.clearActivities()
        FlutterEngineCache.getInstance().clear()
        AppStartTest.startLauncher()
        dart = FakeDart()
        events = dart.listen(EVENTS)
    }

    /** Calls a method of the channel and runs the main looper until it answers. */
    private fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        var reply: ByteBuffer? = null
        val message = StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(method, arguments))
        dart.engine.dartExecutor.dispatchFromDart(CHANNEL, message) { reply = it }
        // Up to 100 idles of 100 ms, ten seconds of virtual time; with no reply by then, the !!
        // below throws.
        repeat(100) { if (reply == null) idle(100) }
        // An error envelope is thrown as FlutterException, which the command-failure step relies
        // on.
        return StandardMethodCodec.INSTANCE.decodeEnvelope(reply!!)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The payloads of the events of [type] sent since the last call, as "state" or whole. */
    private fun taken(type: String): List<Any?> {
        // Runs queued main looper work first, so events already posted are in the list.
        idle(0)
        val payloads = events.map { it as Map<*, *> }.filter { it["type"] == type }.map { it["payload"] as Map<*, *> }
        return payloads.map { it["state"] ?: it }
    }

    private fun clearEvents() {
        idle(0)
        events.clear()
    }

    /**
     * Maps a device list reply to its stableId values, keeping their order.
     */
    private fun stableIds(devices: Any?) = (devices as List<*>).map { (it as Map<*, *>)["stableId"] }

    @Test
    fun capabilitiesNameGoogleCastAndAirPlayAnswersNull() {
        val capabilities = call("getPlatformCapabilities") as Map<*, *>
        assertEquals(true, capabilities["supportsDLNA"])
        assertEquals(true, capabilities["supportsGoogleCast"])
        assertNull(call("showAirPlayPicker"))
        assertNull(call("getCurrentAirPlayRoute"))
        // A method the plugin does not know answers with FakeDart.NOT_IMPLEMENTED.
        assertSame(FakeDart.NOT_IMPLEMENTED, dart.invoke(CHANNEL, "castToMoon"))
    }

    @Test
    fun dlnaDiscoveryConnectLoadCommandsAndDisconnect() {
        // Discovery answers null; its states and device list arrive as events.
        assertNull(call("startDiscovery", mapOf("includeDLNA" to true, "discoveryToken" to "d1", "timeoutMs" to 2000)))
        assertEquals(listOf("searching", "found", "found"), taken("discoveryState"))
        val found = listOf("dlna:uuid:living-room", "dlna:uuid:kitchen")
        // DLNA stable ids are the device UUIDs prefixed with dlna:.
        assertEquals(found, stableIds((taken("deviceList").last() as Map<*, *>)["devices"]))
        clearEvents()
        idle(2000)
        // Once the 2000 ms timeoutMs has passed, one more found discoveryState is sent.
        assertEquals(listOf("found"), taken("discoveryState"))
        assertEquals(found, stableIds(call("getCurrentDevices")))

        val connected = call("connectDevice", mapOf("protocol" to "dlna", "deviceId" to "uuid:living-room", "connectionToken" to "c1"))
        assertEquals("connected", (connected as Map<*, *>)["connectionState"])
        assertEquals(listOf("connecting", "connected"), taken("connection"))
        clearEvents()

        val url = "http://media.test/song.flac"
        assertNull(call("loadCastMedia", mapOf("url" to url, "title" to "Song & Co", "castPlaybackToken" to "p1", "durationMs" to 200_000)))
        // Actions starting with Get are left out, so only SetAVTransportURI then Play must appear,
        // in that order.
        assertEquals(listOf("SetAVTransportURI", "Play"), livingRoom.actions.filterNot { it.startsWith("Get") })
        assertEquals(url, livingRoom.uri)
        // The title reaches the metadata XML with its ampersand escaped.
        assertTrue(livingRoom.metadata, "<dc:title>Song &amp; Co</dc:title>" in livingRoom.metadata)
        assertEquals(listOf("loading", "playing"), taken("playbackState").take(2))
        clearEvents()

        call("sendCastCommand", mapOf("type" to "pause"))
        assertNull(call("seekCastTo", mapOf("positionMs" to 75_000)))
        assertNull(call("setCastVolume", mapOf("volume" to 0.456)))
        // 75_000 ms becomes 75 seconds, and volume 0.456 becomes 45 rather than 46, so the
        // fraction is cut, not rounded.
        assertEquals(listOf("PAUSED_PLAYBACK", 75L, 45), listOf(livingRoom.transportState, livingRoom.positionSeconds, livingRoom.volume))
        // The volume event reports 45 / 100 = 0.45, the value the renderer holds, not the value
        // asked for.
        assertEquals(0.45, (taken("volume").single() as Map<*, *>)["volume"])
        clearEvents()
        // Just over a second of virtual time is enough for one paused state and one progress
        // event.
        idle(1100)
        assertEquals(listOf("paused"), taken("playbackState"))
        assertEquals(75_000L to 200_000L, (taken("progress").single() as Map<*, *>).let { it["positionMs"] to it["durationMs"] })

        // The renderer stops on its own: "stopped" follows the tenth stopped poll, once.
        livingRoom.transportState = "STOPPED"
        idle(9000)
        // After 9 s there is no stopped state yet; 3 s more passes the tenth poll.
        assertEquals(emptyList<Any?>(), taken("playbackState").filter { it == "stopped" })
        idle(3000)
        assertEquals(listOf("stopped"), taken("playbackState").filter { it == "stopped" })
        clearEvents()

        // A renderer that no longer answers fails the command on the call and in an event.
        InProcessRenderer.online.remove(livingRoom)
        // The reply error is caught so its code can be read.
        val failure = runCatching { call("sendCastCommand", mapOf("type" to "play")) }.exceptionOrNull() as FlutterException
        assertEquals("command_failed", failure.code)
        assertEquals("commandTimeout", (taken("error").single() as Map<*, *>)["code"])
        clearEvents()

        assertNull(call("disconnectDevice", mapOf("reason" to "user")))
        assertEquals(listOf("disconnected"), taken("connection"))
    }

    @Test
    fun connectToAnUnknownOrDepartedDeviceFailsOnce() {
        call("startDiscovery", mapOf("includeDLNA" to true, "discoveryToken" to "d1"))
        clearEvents()
        assertNull(call("connectDevice", mapOf("protocol" to "dlna", "deviceId" to "uuid:nobody", "connectionToken" to "c1")))
        // An unknown device fails at once, with no connecting state first.
        assertEquals(listOf("failed"), taken("connection"))
        assertEquals(listOf("connectFailed"), taken("error").map { (it as Map<*, *>)["code"] })
        clearEvents()

        // The kitchen renderer leaves; a new search drops it from the manager before the controller
        // hears of it, so only the manager finds it unknown.
        InProcessRenderer.online.remove(kitchen)
        // Sent without waiting on its reply; connectDevice follows right after.
        dart.engine.dartExecutor.dispatchFromDart(CHANNEL, StandardMethodCodec.INSTANCE.encodeMethodCall(
            MethodCall("startDiscovery", mapOf("includeDLNA" to true, "discoveryToken" to "d2")))) {}
        assertNull(call("connectDevice", mapOf("protocol" to "dlna", "deviceId" to "uuid:kitchen", "connectionToken" to "c2")))
        // Unlike the unknown id above, the departed kitchen renderer first reports connecting.
        assertEquals(listOf("connecting", "failed"), taken("connection"))
        assertEquals(listOf("connectFailed"), taken("error").map { (it as Map<*, *>)["code"] })
    }

    @Test
    fun googleCastConnectsAndLoadsThroughTheCastClient() {
        val receiver = InProcessCastReceiver("cast-1", "Den speaker", "Cast Audio")
        InProcessCastReceiver.online.add(receiver)
        call("startDiscovery", mapOf("includeGoogleCast" to true, "discoveryToken" to "g1"))
        // The Cast device's stable id is its receiver id, with no prefix.
        assertEquals(listOf("cast-1"), stableIds(call("getCurrentDevices")))
        clearEvents()

        val connected = call("connectDevice", mapOf("protocol" to "googleCast", "deviceId" to "cast-1", "connectionToken" to "c1"))
        assertEquals("Den speaker", (connected as Map<*, *>)["name"])
        assertEquals(listOf("connecting", "connected"), taken("connection"))

        assertNull(call("loadCastMedia", mapOf("url" to "http://media.test/a.mp3", "castPlaybackToken" to "p1", "autoPlay" to false)))
        // autoPlay false loads the URL but leaves the receiver PAUSED, and only loading is
        // reported.
        assertEquals("http://media.test/a.mp3" to "PAUSED", receiver.url to receiver.state)
        assertEquals(listOf("loading"), taken("playbackState"))

        assertNull(call("sendCastCommand", mapOf("type" to "play")))
        assertEquals("PLAYING", receiver.state)
    }

    @Test
    fun aFailedGoogleCastConnectLeavesTheDeviceDisconnected() {
        val receiver = InProcessCastReceiver("cast-1", "Den speaker", "Cast Audio")
        InProcessCastReceiver.online.add(receiver)
        call("startDiscovery", mapOf("includeGoogleCast" to true, "discoveryToken" to "g1"))
        // The receiver leaves after discovery, so the connect that follows cannot reach it.
        InProcessCastReceiver.online.remove(receiver)
        assertNull(call("connectDevice", mapOf("protocol" to "googleCast", "deviceId" to "cast-1", "connectionToken" to "c1")))
        // The failed connect returns null and leaves the listed device disconnected.
        assertEquals(listOf("disconnected"), (call("getCurrentDevices") as List<*>).map { (it as Map<*, *>)["connectionState"] })
    }

    companion object {
        const val CHANNEL = "trim_cast_plugin"
        const val EVENTS = "trim_cast_plugin/events"
    }
}
