/*
 * Connects a Flutter plugin to a cast client: method-channel calls start and stop discovery,
 * connect and disconnect a device, load media and send playback commands, and state changes go
 * back as typed events through the event sink. Each flow carries a caller-supplied token
 * (discovery, connection or playback), and delayed tasks and callbacks compare the token they
 * captured with the current field before they change shared state. Events are posted to the main
 * looper rather than sent directly. A connect call holds its MethodChannel.Result until the client
 * reports success or failure, or until another connect, a disconnect or dispose settles it with
 * null.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * eventSinkProvider is called each time an event runs, so a sink that is attached or cleared later
 * is used. deviceListProvider supplies the list sent in device-list events and compared for
 * changes, which need not be the same as buildDeviceList.
 */
class CastSessionHandler(
    context: Context,
    private val eventSinkProvider: () -> EventChannel.EventSink?,
    private val deviceListProvider: () -> List<Map<String, Any?>>,
) : CastEventSource, CastCommandHandler {
    /**
     * Serves both the delayed timeout tasks and the posting of every event.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val castClient = CastClientFactory.create(context)

    /**
     * Null while no discovery runs; the timeout task does nothing once this no longer equals the
     * token it captured.
     */
    private var discoveryToken: String? = null
    private var discoveryTimeoutTask: Runnable? = null
    /**
     * Token of the latest connect request, set even when the device is then not found; disconnect
     * and reportError read it.
     */
    private var connectionToken: String? = null
    private var connectedDevice: CastDevice? = null
    /**
     * At most one connect result waits at a time; resolvePendingConnect answers it and clears both
     * pending fields.
     */
    private var pendingConnectResult: MethodChannel.Result? = null
    private var pendingConnectToken: String? = null
    /**
     * True from a "replaceDevice" disconnect until its 5 s timeout; while set, onDisconnected
     * sends no "disconnected" event.
     */
    private var replacingDevice = false
    private var replaceDeviceTimeoutTask: Runnable? = null
    /**
     * Empty means no playback; sendPlaybackState drops events while it is empty, and disconnects
     * reset it.
     */
    private var castPlaybackToken = ""
    private var mediaDurationMs = 0L
    /**
     * Last signature sent by notifyDeviceListChanged, used to skip identical lists.
     */
    private var lastDeviceListSignature = ""

    /**
     * The handler registers itself with the client at construction, so client callbacks reach it
     * from the start.
     */
    init {
        castClient.setListener(this)
    }

    override fun startDiscovery(args: Map<*, *>, result: MethodChannel.Result) {
        val token = args["discoveryToken"] as? String
        if (token.isNullOrEmpty()) {
            result.error("invalid_arguments", "startDiscovery requires discoveryToken.", null)
            return
        }

        discoveryToken = token
        // The token is stored and "searching" sent before the availability check, so an
        // unavailable client still yields "searching" but gets no timeout and no later "empty" or
        // "found".
        sendDiscoveryState("searching")

        if (!castClient.isAvailable()) {
            result.success(null)
            return
        }

        // Defaults to 10000 ms. The client gets the raw value, but the state check waits at least
        // 1000 ms: timeoutMs 200 starts a 200 ms scan with a check after 1000 ms.
        val timeoutMs = (args["timeoutMs"] as? Number)?.toLong() ?: 10000L
        castClient.startDiscovery(timeoutMs)
        notifyDeviceListChanged()

        // Cancels an earlier timeout so only the latest discovery reports a final state.
        discoveryTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        val task = Runnable {
            // Returns early when discovery was stopped (token null) or restarted with another
            // token.
            if (discoveryToken != token) {
                return@Runnable
            }
            val devices = deviceListProvider()
            // The final state comes from deviceListProvider, not from the client's discovered
            // devices.
            sendDiscoveryState(if (devices.isEmpty()) "empty" else "found")
            sendDeviceList()
        }
        mainHandler.postDelayed(task, timeoutMs.coerceAtLeast(1000L))
        discoveryTimeoutTask = task
        result.success(null)
    }

    override fun stopDiscovery(args: Map<*, *>, result: MethodChannel.Result) {
        val token = args["discoveryToken"] as? String
        // A missing token stops whatever discovery runs; a token that does not match is ignored,
        // and the call still succeeds.
        if (token == null || token == discoveryToken) {
            discoveryTimeoutTask?.let { mainHandler.removeCallbacks(it) }
            discoveryTimeoutTask = null
            castClient.stopDiscovery()
            discoveryToken = null
        }
        result.success(null)
    }

    override fun buildDeviceList(): List<Map<String, Any?>> {
        // Each discovered device is marked "connected" only when its id matches connectedDevice.
        return castClient.discoveredDevices().map { deviceToMap(it, connectionStateOf(it)) }
    }

    override fun connectDevice(args: Map<*, *>, result: MethodChannel.Result) {
        val deviceId = args["deviceId"] as? String
        val token = args["connectionToken"] as? String
        if (deviceId.isNullOrEmpty() || token.isNullOrEmpty()) {
            result.error("invalid_arguments", "connectDevice requires deviceId and connectionToken.", null)
            return
        }

        // Stored before the lookup, so later events and errors use this token even if the device
        // is missing.
        connectionToken = token
        val device = castClient.discoveredDevices().firstOrNull { it.deviceId() == deviceId }
        if (device == null) {
            // An unknown device is reported through "failed" and error events, and the channel
            // call itself succeeds with null.
            sendConnectionState(token, "failed", null)
            sendError("connectFailed", "Google Cast device not found.", token)
            result.success(null)
            return
        }

        // An earlier connect still waiting is answered with null before this call's result takes
        // its place.
        resolvePendingConnect(null)
        pendingConnectResult = result
        pendingConnectToken = token
        // Set before the connection completes, so listDevices already marks this device
        // "connected" while connecting; a failed connect clears it.
        connectedDevice = device
        sendConnectionState(token, "connecting", device)

        // The listener keeps this call's token and device, so its callbacks can tell whether a
        // newer connect has started.
        castClient.connect(device, object : CastConnectionListener {
            override fun onConnecting() {
                sendConnectionState(token, "connecting", device)
            }

            override fun onConnected(device: CastDevice) {
                connectedDevice = device
                // Answers the waiting channel call with the device map before the "connected"
                // event goes out.
                resolvePendingConnect(device)
                sendConnectionState(token, "connected", device)
            }

            override fun onDisconnected(device: CastDevice) {
                if (replacingDevice) {
                    // Once a newer connect has begun, the state is that connection's and is kept.
                    if (token == connectionToken) {
                        connectedDevice = null
                        castPlaybackToken = ""
                    }
                    return
                }
                // Uses the current connectionToken, not the captured one, so the event carries the
                // latest request's token.
                sendConnectionState(connectionToken ?: "", "disconnected", device)
                connectedDevice = null
                castPlaybackToken = ""
            }

            override fun onConnectFailed() {
                resolvePendingConnect(null)
                sendConnectionState(token, "failed", device)
                sendError("connectFailed", "Google Cast connect failed.", token)
                // The identity check clears connectedDevice only if no newer connect has replaced
                // it.
                if (connectedDevice === device) connectedDevice = null
            }
        })
    }

    /**
     * Only url and castPlaybackToken are required. The channel call succeeds at once; a load
     * failure arrives later as "failed" and error events, and a successful load sends nothing
     * here.
     */
    override fun loadCastMedia(args: Map<*, *>, result: MethodChannel.Result) {
        val item = parseMediaItem(args)
        val token = (args["castPlaybackToken"] as? String).orEmpty()
        if (item == null || token.isEmpty()) {
            result.error("invalid_arguments", "loadCastMedia requires url and castPlaybackToken.", null)
            return
        }

        // The token is replaced before loading, so playback events and errors from this load carry
        // the new token.
        castPlaybackToken = token
        mediaDurationMs = item.durationMs
        sendPlaybackState("loading")
        castClient.load(item, object : ResultHandler() {
            override fun onFailure(msg: String) {
                sendPlaybackState("failed")
                sendError("loadMediaFailed", msg, token)
            }
        })
        result.success(null)
    }

    override fun handleCommand(args: Map<*, *>, result: MethodChannel.Result) {
        when (args["type"] as? String) {
            "play" -> castClient.sendCommand(CastCommand(PlaybackAction.PLAY), result.toCommandCallback())
            "pause" -> castClient.sendCommand(CastCommand(PlaybackAction.PAUSE), result.toCommandCallback())
            "stop" -> {
                castClient.sendCommand(CastCommand(PlaybackAction.STOP), result.toCommandCallback())
                // "stopped" is sent right after the command is issued, without waiting for its
                // result.
                sendPlaybackState("stopped")
            }
            "seek" -> seekTo((args["positionMs"] as? Number)?.toLong() ?: 0L, result)
            "setVolume" -> setVolume((args["volume"] as? Number)?.toDouble() ?: 0.0, result)
            "loadMedia" -> {
                // The nested map is passed to loadCastMedia as a whole, so it must itself hold url
                // and castPlaybackToken.
                val mediaSource = args["mediaSource"] as? Map<*, *>
                if (mediaSource == null) {
                    result.error("invalid_arguments", "loadMedia command requires mediaSource.", null)
                    return
                }
                loadCastMedia(mediaSource, result)
            }
            else -> {
                // An unknown type gives an error event tagged with the playback token, and the
                // channel call still succeeds.
                sendError("commandUnsupported", "Unsupported command: ${args["type"]}.", castPlaybackToken)
                result.success(null)
            }
        }
    }

    override fun seekTo(positionMs: Long, result: MethodChannel.Result) {
        // Negative positions become 0: -500 seeks to 0.
        castClient.seekTo(positionMs.coerceAtLeast(0), result.toCommandCallback())
    }

    override fun setVolume(volume: Double, result: MethodChannel.Result) {
        // Clamped to [0, 1]: 1.5 sends 1.0 and -0.2 sends 0.0; a missing volume argument arrives
        // here as 0.0.
        castClient.setVolume(volume.coerceIn(0.0, 1.0), result.toCommandCallback())
    }

    override fun disconnect(args: Map<*, *>, result: MethodChannel.Result) {
        val reason = (args["reason"] as? String).orEmpty()
        val replacing = reason == "replaceDevice"

        // A replace opens a 5 s window during which disconnect callbacks send no event; an earlier
        // window's timeout is cancelled so the window restarts.
        if (replacing) {
            replacingDevice = true
            replaceDeviceTimeoutTask?.let { mainHandler.removeCallbacks(it) }
            val timeoutTask = Runnable { replacingDevice = false }
            replaceDeviceTimeoutTask = timeoutTask
            mainHandler.postDelayed(timeoutTask, 5000L)
        }

        resolvePendingConnect(null)
        connectedDevice?.let(castClient::disconnect)

        // A replace sends no "disconnected" event, so the next connect's events follow directly.
        if (!replacing) {
            sendConnectionState(connectionToken ?: "", "disconnected", connectedDevice)
        }
        connectedDevice = null
        castPlaybackToken = ""
        result.success(null)
    }

    override fun isSupported(): Boolean = castClient.isAvailable()

    override fun reportError(code: String, message: String, recoverable: Boolean) {
        // Picks the playback token if set, else the connection token, else the discovery token.
        val requestToken = castPlaybackToken.ifEmpty { connectionToken ?: discoveryToken }
        sendError(code, message, requestToken, recoverable)
    }

    override fun dispose() {
        discoveryTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        replaceDeviceTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        replaceDeviceTimeoutTask = null
        // The pending connect is answered before the client is disposed.
        resolvePendingConnect(null)
        castClient.dispose()
    }

    /**
     * Only url is required; other text fields default to empty strings, numbers to 0, and autoPlay
     * to true.
     */
    private fun parseMediaItem(map: Map<*, *>): MediaLoadRequest? {
        val url = map["url"] as? String ?: return null
        return MediaLoadRequest(
            url = url,
            title = map["title"] as? String ?: "",
            artist = map["artist"] as? String ?: "",
            album = map["album"] as? String ?: "",
            artworkUrl = map["artworkUrl"] as? String ?: "",
            mimeType = map["mimeType"] as? String ?: "",
            durationMs = (map["durationMs"] as? Number)?.toLong() ?: 0L,
            startPositionMs = (map["startPositionMs"] as? Number)?.toLong() ?: 0L,
            autoPlay = map["autoPlay"] as? Boolean ?: true,
        )
    }

    private fun connectionStateOf(device: CastDevice): String {
        // Compares ids, so at most the one device in connectedDevice is reported as "connected".
        return if (connectedDevice?.deviceId() == device.deviceId()) "connected" else "disconnected"
    }

    private fun resolvePendingConnect(device: CastDevice?) {
        val result = pendingConnectResult ?: return
        // Both fields are cleared before replying, so a later call finds nothing to answer; a null
        // device replies with null.
        pendingConnectResult = null
        pendingConnectToken = null
        result.success(device?.let { deviceToMap(it, "connected") })
    }

    private fun sendConnectionState(connectionToken: String?, state: String, device: CastDevice?) {
        sendEvent("connection", mapOf(
            "connectionToken" to connectionToken,
            "state" to state,
            "device" to device?.let { deviceToMap(it, state) },
        ))
    }

    private fun sendDeviceList() {
        sendEvent("deviceList", mapOf(
            "discoveryToken" to (discoveryToken ?: ""),
            "devices" to deviceListProvider(),
        ))
    }

    private fun notifyDeviceListChanged() {
        val signature = buildDeviceListSignature()
        // An unchanged list sends nothing; only a new signature is stored and sent.
        if (signature == lastDeviceListSignature) {
            return
        }
        lastDeviceListSignature = signature
        sendDeviceList()
    }

    private fun sendDiscoveryState(state: String) {
        sendEvent("discoveryState", mapOf(
            "discoveryToken" to (discoveryToken ?: ""),
            "state" to state,
        ))
    }

    private fun sendError(code: String, message: String, requestToken: String?, isRecoverable: Boolean = true) {
        sendEvent("error", mapOf(
            "code" to code,
            "message" to message,
            "protocol" to "googleCast",
            "deviceId" to connectedDevice?.deviceId(),
            "requestToken" to requestToken,
            "isRecoverable" to isRecoverable,
        ))
    }

    private fun sendPlaybackState(state: String) {
        // Playback events are dropped while no playback token is set, e.g. after a disconnect.
        if (castPlaybackToken.isEmpty()) {
            return
        }
        sendEvent("playbackState", mapOf(
            "castPlaybackToken" to castPlaybackToken,
            "state" to state,
        ))
    }

    private fun sendEvent(type: String, payload: Map<String, Any?>) {
        mainHandler.post {
            // The sink is fetched when the posted task runs; if it is null then, the event is
            // dropped.
            eventSinkProvider()?.success(mapOf("type" to type, "payload" to payload))
        }
    }

    // Builds a comparable signature of the device list to skip unchanged updates.
    private fun buildDeviceListSignature(): String {
        // Each device becomes its five fields joined with "#"; the entries are sorted and joined
        // with "|", so devices A and B give the same string in either order.
        return deviceListProvider().map { device ->
            listOf(
                ValueFormatter.format(device["protocol"]),
                ValueFormatter.format(device["deviceId"]),
                ValueFormatter.format(device["stableId"]),
                ValueFormatter.format(device["name"]),
                ValueFormatter.format(device["connectionState"]),
            ).joinToString("#")
        }.sorted().joinToString("|")
    }

    /**
     * stableId repeats deviceId, an empty name becomes "Google Cast", and every capability is
     * fixed to true.
     */
    private fun deviceToMap(device: CastDevice, state: String): Map<String, Any?> {
        return mapOf(
            "deviceId" to device.deviceId(),
            "stableId" to device.deviceId(),
            "name" to device.name().ifEmpty { "Google Cast" },
            "protocol" to "googleCast",
            "category" to "appCast",
            "connectionState" to state,
            "isAvailable" to true,
            "modelName" to device.info().modelName(),
            "platformDeviceId" to device.platformDeviceId(),
            "capabilities" to mapOf(
                "supportsPlayPause" to true,
                "supportsPreviousNext" to true,
                "supportsSeek" to true,
                "supportsVolume" to true,
                "supportsProgress" to true,
                "supportsPlaybackState" to true,
                "supportsSetSource" to true,
            ),
        )
    }

    /**
     * A failure sends a "commandTimeout" error event with the playback token and also fails the
     * channel call with "command_failed".
     */
    private fun MethodChannel.Result.toCommandCallback(): ResultCallback<Unit> {
        return object : ResultHandler() {
            override fun onSuccess(resultValue: Unit) {
                this@toCommandCallback.success(null)
            }

            override fun onFailure(msg: String) {
                sendError("commandTimeout", msg, castPlaybackToken)
                this@toCommandCallback.error("command_failed", msg, null)
            }
        }
    }

    // Callback that ignores successful results; subclasses handle failures.
    abstract class ResultHandler : ResultCallback<Unit> {
        override fun onSuccess(result: Unit) {
        }
    }
}
