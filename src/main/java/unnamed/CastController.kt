package unnamed

import android.content.Context

/** The Cast client that CastSessionHandler drives: discovery, one session, media and commands. */
interface CastController {
    fun isAvailable(): Boolean

    fun startDiscovery(timeoutMs: Long)

    fun stopDiscovery()

    fun discoveredDevices(): List<CastDevice>

    fun connect(device: CastDevice, listener: CastConnectionListener): CastConnection?

    fun disconnect(device: CastDevice)

    fun isConnected(): Boolean

    fun load(source: CastMediaSource, callback: CastResultCallback?)

    fun seekTo(positionMs: Long, callback: CastResultCallback?)

    fun sendCommand(command: CastCommand, callback: CastResultCallback?)

    fun setVolume(volume: Double, callback: CastResultCallback?)

    fun setListener(listener: CastEventListener?)

    fun dispose()
}

/** Builds the Cast client of this build. */
object CastClientFactory {
    fun create(context: Context): CastController = InProcessCastClient()
}

/** Errors that the Cast client reports outside any request. */
interface CastEventSource {
    fun reportError(code: String, message: String, recoverable: Boolean)
}

typealias CastEventListener = CastEventSource

typealias CastResultCallback = ResultCallback<Unit>

/** A Google Cast receiver as the client reports it. */
interface CastDevice {
    fun deviceId(): String

    fun name(): String

    fun platformDeviceId(): String

    fun info(): Info

    fun interface Info {
        fun modelName(): String
    }
}

/** An open session with a receiver. */
interface CastConnection

interface CastConnectionListener {
    fun onConnecting()

    fun onConnected(device: CastDevice)

    fun onDisconnected(device: CastDevice)

    fun onConnectFailed()
}

data class MediaLoadRequest(
    val url: String,
    val title: String,
    val artist: String,
    val album: String,
    val artworkUrl: String,
    val mimeType: String,
    val durationMs: Long,
    val startPositionMs: Long,
    val autoPlay: Boolean,
)

typealias CastMediaSource = MediaLoadRequest

enum class PlaybackAction { PLAY, PAUSE, STOP }

data class CastCommand(val action: PlaybackAction)
