// Stand-in for the Google Cast SDK client (not served; its receivers are devices): a CastController over in-process receivers that a test or the start adds to `online`.
package unnamed

import java.util.concurrent.CopyOnWriteArrayList

/** A Cast receiver that keeps the media, state, position and volume that the client sets. */
class InProcessCastReceiver(private val id: String, private val name: String, private val model: String) : CastDevice {
    var url = ""
    var state = "IDLE"
    var positionMs = 0L
    var volume = 1.0

    override fun deviceId() = id

    override fun name() = name

    override fun platformDeviceId() = id

    override fun info() = CastDevice.Info { model }

    companion object {
        /** The receivers on the network. */
        val online = CopyOnWriteArrayList<InProcessCastReceiver>()
    }
}

class InProcessCastClient : CastController {
    private var found = emptyList<InProcessCastReceiver>()
    private var session: InProcessCastReceiver? = null
    private var sessionListener: CastConnectionListener? = null
    private var eventListener: CastEventListener? = null

    override fun isAvailable() = true

    override fun startDiscovery(timeoutMs: Long) {
        found = InProcessCastReceiver.online.toList()
    }

    override fun stopDiscovery() {}

    override fun discoveredDevices(): List<CastDevice> = found

    override fun connect(device: CastDevice, listener: CastConnectionListener): CastConnection? {
        val receiver = found.firstOrNull { it.deviceId() == device.deviceId() && it in InProcessCastReceiver.online }
        if (receiver == null) {
            listener.onConnectFailed()
            return null
        }
        session = receiver
        sessionListener = listener
        listener.onConnected(receiver)
        return object : CastConnection {}
    }

    /** Ends the session, which the session's listener hears. */
    override fun disconnect(device: CastDevice) {
        val receiver = session?.takeIf { it.deviceId() == device.deviceId() } ?: return
        session = null
        sessionListener?.onDisconnected(receiver)
    }

    override fun isConnected() = session != null

    override fun load(source: CastMediaSource, callback: CastResultCallback?) = onSession(callback) {
        it.url = source.url
        it.positionMs = source.startPositionMs
        it.state = if (source.autoPlay) "PLAYING" else "PAUSED"
    }

    override fun seekTo(positionMs: Long, callback: CastResultCallback?) = onSession(callback) { it.positionMs = positionMs }

    override fun sendCommand(command: CastCommand, callback: CastResultCallback?) = onSession(callback) {
        it.state = when (command.action) {
            PlaybackAction.PLAY -> "PLAYING"
            PlaybackAction.PAUSE -> "PAUSED"
            PlaybackAction.STOP -> "IDLE"
        }
    }

    override fun setVolume(volume: Double, callback: CastResultCallback?) = onSession(callback) { it.volume = volume }

    override fun setListener(listener: CastEventListener?) {
        eventListener = listener
    }

    override fun dispose() {
        eventListener = null
    }

    /** Requests need a session and a receiver still on the network. */
    private fun onSession(callback: CastResultCallback?, request: (InProcessCastReceiver) -> Unit) {
        val receiver = session?.takeIf { it in InProcessCastReceiver.online }
        if (receiver == null) {
            callback?.onFailure("No Google Cast session.")
            return
        }
        request(receiver)
        callback?.onSuccess(Unit)
    }
}
