/*
 * Connects a Flutter method channel and event sink to a DLNA device manager. Method handlers start
 * and stop discovery, connect to a device, load media and forward transport commands, answering
 * each call through MethodChannel.Result. State changes go out as typed event maps tagged with
 * caller-supplied discovery, connection or playback tokens. Device callbacks, emits and timers are
 * all posted to one main-looper handler. connectionGeneration lets callbacks from an older connect
 * attempt drop themselves, and the manager is started lazily by initialize and released by
 * disconnect or dispose.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Both providers are called at each use rather than captured once, so a sink or device list that
 * changes later is picked up by the next emit.
 */
internal class DlnaCastController(
  context: Context,
  private val eventSinkProvider: () -> EventChannel.EventSink?,
  private val deviceListProvider: () -> List<Map<String, Any?>>,
) : DevicesObserver {

  private val appContext = context.applicationContext
  /**
   * Every event emission, device add/remove update, load delay, timeout and poll runs through this
   * handler, which keeps their field updates on the main looper.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private val dlnaManager = DlnaDeviceManager()

  /**
   * Guards dlnaManager start and release so start runs once per release cycle; releaseManager sets
   * it back to false.
   */
  private var initialized = false
  /**
   * Token of the current discovery. A pending timeout task compares against it, so a task from an
   * earlier startDiscovery, or one left after stopDiscovery, does nothing.
   */
  private var discoveryToken: String? = null
  private var discoveryTimeoutTask: Runnable? = null
  /**
   * Token of the latest connectDevice call; disconnect reuses it, or an empty string, for its
   * "disconnected" event.
   */
  private var connectionToken: String? = null
  private var connectedDevice: DlnaDevice? = null
  /**
   * Devices reported through onAdded, keyed by id. connectDevice can only connect to ids present
   * here, and excluded models never enter it.
   */
  private val devicesById = mutableMapOf<String, DlnaDevice>()
  private val excludedModels = setOf("TRIM_TV", "Fygo_TV")
  /**
   * Connection to the current device, or null. scheduleLoad compares it by identity to detect a
   * device change during the load delay.
   */
  private var player: DlnaConnection? = null
  /**
   * Empty means no active playback. Playback, progress and volume events are dropped while it is
   * empty.
   */
  private var castPlaybackToken: String = ""
  /**
   * Incremented by every connectDevice, disconnect and dispose. Session listener callbacks capture
   * the value at connect time and ignore themselves once it has moved on.
   */
  private var connectionGeneration = 0
  /**
   * True only right after a fresh connection, so the first load skips the stop-then-load step.
   */
  private var readyToLoad = false
  /**
   * Starts from the load arguments and is replaced by the device-reported duration whenever that
   * is above zero.
   */
  private var durationMs = 0L
  private var positionPollTask: Runnable? = null
  /**
   * Counts consecutive STOPPED polls; together with stopReported, this means "stopped" is emitted
   * once per session.
   */
  private var stoppedPollCount = 0
  private var stopReported = false

  /**
   * Adapts a ResultCallback to the Flutter result. A failure both emits an error event, tagged
   * with the current device and playback token, and fails the method call.
   */
  private fun createResultCallback(result: MethodChannel.Result) = object : ResultCallback<Unit> {
    override fun onSuccess(result_: Unit) {
      result.success(null)
    }

    override fun onFailure(error: String) {
      emitError(
        code = "commandTimeout",
        message = error,
        protocol = DLNA_PROTOCOL,
        deviceId = connectedDevice?.id,
        requestToken = castPlaybackToken,
        isRecoverable = true,
      )
      result.error("command_failed", error, null)
    }
  }

  /**
   * Idempotent: repeated calls do nothing until releaseManager resets the flag.
   */
  fun initialize() {
    if (initialized) {
      return
    }
    dlnaManager.start(appContext)
    initialized = true
  }

  /**
   * Requires a non-empty discoveryToken. Registers as listener, emits "searching", rescans, then
   * after the timeout reports "empty" or "found" plus the device list. The call itself succeeds at
   * once.
   */
  fun startDiscovery(arguments: Map<String, Any?>, result: MethodChannel.Result) {
    val token = arguments["discoveryToken"] as? String
    if (token.isNullOrEmpty()) {
      result.error("invalid_arguments", "startDiscovery requires discoveryToken.", null)
      return
    }

    discoveryToken = token
    initialize()
    dlnaManager.addListener(this)
    emitDiscoveryState("searching")

    // The timeout is clamped to at least one second. For example, 200 becomes 1000, and a missing
    // value becomes 10000.
    val timeoutMs = (arguments["timeoutMs"] as? Number)?.toLong() ?: DISCOVERY_TIMEOUT_MS
    dlnaManager.rescan()
    // Cancels the previous timer so only the latest discovery reports; the token check inside the
    // task covers a timer that is already running.
    discoveryTimeoutTask?.let(mainHandler::removeCallbacks)
    val timeoutTask = Runnable {
      if (discoveryToken != token) return@Runnable
      emitDiscoveryState(if (deviceListProvider().isEmpty()) "empty" else "found")
      emitDeviceList()
    }
    mainHandler.postDelayed(timeoutTask, timeoutMs.coerceAtLeast(1000L))
    discoveryTimeoutTask = timeoutTask
    result.success(null)
  }

  /**
   * A null token stops whichever discovery is active, while a mismatched token leaves it running.
   * The call always succeeds and the manager stays started.
   */
  fun stopDiscovery(arguments: Map<String, Any?>, result: MethodChannel.Result) {
    val token = arguments["discoveryToken"] as? String
    if (token == null || token == discoveryToken) {
      discoveryTimeoutTask?.let(mainHandler::removeCallbacks)
      discoveryTimeoutTask = null
      dlnaManager.removeListener(this)
      discoveryToken = null
    }
    result.success(null)
  }

  /**
   * Tears down any prior session before connecting. It stops playback, disconnects both the old
   * and target devices, and bumps the generation, so late callbacks from the old session are
   * ignored. A missing device or a null connection is reported through events while the call still
   * succeeds.
   */
  fun connectDevice(arguments: Map<String, Any?>, result: MethodChannel.Result) {
    val deviceId = arguments["deviceId"] as? String
    val protocol = arguments["protocol"] as? String
    val newToken = arguments["connectionToken"] as? String
    if (deviceId.isNullOrEmpty() || newToken.isNullOrEmpty()) {
      result.error("invalid_arguments", "connectDevice requires deviceId and connectionToken.", null)
      return
    }
    if (protocol != DLNA_PROTOCOL) {
      result.error("unsupported_protocol", "Android currently supports DLNA only.", null)
      return
    }

    val device = devicesById[deviceId]
    // An id absent from devicesById, for example one removed or never discovered, fails through
    // events rather than a method error.
    if (device == null) {
      emitConnection(newToken, "failed", null)
      emitError(
        code = "connectFailed",
        message = "DLNA device not found.",
        protocol = DLNA_PROTOCOL,
        deviceId = deviceId,
        requestToken = newToken,
        isRecoverable = true,
      )
      result.success(null)
      return
    }

    initialize()

    connectionToken = newToken
    emitConnection(newToken, "connecting", device)
    // Runs while player still points at the old connection, so that connection receives the stop
    // before it is dropped.
    stopActivePlayback("connectBeforeReset")
    val previousDevice = connectedDevice
    if (previousDevice != null && previousDevice.id != device.id) {
      runCatching { dlnaManager.disconnect(previousDevice) }
    }
    // Disconnecting the target device too means the connect starts without a stale session;
    // failures here are ignored.
    runCatching { dlnaManager.disconnect(device) }
    player = null
    this.connectedDevice = null
    // Shared by the listener and the synchronous path below, so "connected" is emitted once,
    // whichever reaches it first.
    var connectedEmitted = false
    val generation = ++connectionGeneration

    val connection = dlnaManager.connect(device, object : CastSessionListener {
      override fun onConnecting() {
        if (generation != connectionGeneration) return
        emitConnection(newToken, "connecting", device)
      }

      override fun onConnected(device: DlnaDevice) {
        if (generation != connectionGeneration || connectedEmitted) return
        connectedEmitted = true
        connectedDevice = device
        zeroPollCount()
        emitConnection(newToken, "connected", device)
      }

      override fun onConnectFailed() {
        if (generation != connectionGeneration) return
        emitConnection(newToken, "failed", device)
        emitError(
          code = "connectFailed",
          message = "DLNA connect failed.",
          protocol = DLNA_PROTOCOL,
          deviceId = device.id,
          requestToken = newToken,
          isRecoverable = true,
        )
      }

      override fun onDisconnected(device: DlnaDevice) {
        // Disconnects for a device other than the current one are ignored, as are any from an
        // earlier generation.
        if (generation != connectionGeneration || connectedDevice?.id != device.id) return
        stopPositionPolling()
        connectedDevice = null
        player = null
        emitConnection(newToken, "disconnected", device)
        emitPlaybackState("stopped")
      }
    })

    player = connection
    if (connection == null) {
      emitConnection(newToken, "failed", device)
      emitError(
        code = "connectFailed",
        message = "DLNA connect failed.",
        protocol = DLNA_PROTOCOL,
        deviceId = device.id,
        requestToken = newToken,
        isRecoverable = true,
      )
      result.success(null)
      return
    }

    // A non-null connection counts as connected immediately, without waiting for onConnected.
    connectedDevice = device
    readyToLoad = true
    zeroPollCount()
    if (!connectedEmitted) {
      connectedEmitted = true
      emitConnection(newToken, "connected", device)
    }
    result.success(deviceToMap(device, "connected"))
  }

  /**
   * Requires url and castPlaybackToken. The token and duration are stored before loading so later
   * events carry them, and the DIDL metadata is built once and reused by whichever load path runs.
   */
  fun loadCastMedia(arguments: Map<String, Any?>, result: MethodChannel.Result) {
    val url = arguments["url"] as? String
    val title = arguments["title"] as? String ?: ""
    val artist = arguments["artist"] as? String ?: ""
    val mimeType = arguments["mimeType"] as? String ?: ""
    val requestToken = arguments["castPlaybackToken"] as? String ?: ""
    if (url.isNullOrEmpty() || requestToken.isEmpty()) {
      result.error("invalid_arguments", "loadCastMedia requires url and castPlaybackToken.", null)
      return
    }

    val connection = player
    if (connection == null) {
      emitError(
        code = "loadMediaFailed",
        message = "No connected DLNA device.",
        protocol = DLNA_PROTOCOL,
        deviceId = null,
        requestToken = requestToken,
        isRecoverable = true,
      )
      result.error("not_connected", "No connected DLNA device.", null)
      return
    }

    castPlaybackToken = requestToken
    durationMs = (arguments["durationMs"] as? Number)?.toLong() ?: 0L
    val startPositionMs = (arguments["startPositionMs"] as? Number)?.toLong() ?: 0L
    // Only an explicit false disables autoplay; a missing or null value plays.
    val autoPlay = arguments["autoPlay"] != false
    zeroPollCount()
    emitPlaybackState("loading")

    val metadata = buildDidlMetadata(
      url = url,
      title = title,
      artist = artist,
      mimeType = mimeType,
    )

    // The first load after a connect skips stopping, because nothing has been loaded on this
    // connection yet.
    if (readyToLoad) {
      readyToLoad = false
      scheduleLoad(connection, url, title, metadata, startPositionMs, autoPlay, result)
      return
    }

    // Stop whatever is playing first; load once the stop answers or after a short timeout.
    val handled = AtomicBoolean(false)
    // compareAndSet lets only the first of stop success, stop failure or the 1200 ms timer
    // schedule the load; the other two return.
    fun scheduleLoadIfNeeded(reason: String) {
      if (!handled.compareAndSet(false, true)) {
        return
      }
      scheduleLoad(connection, url, title, metadata, startPositionMs, autoPlay, result)
    }

    mainHandler.postDelayed({ scheduleLoadIfNeeded("stopTimeout") }, 1200L)
    connection.stop(object : ResultCallback<Unit> {
      override fun onSuccess(result: Unit) {
        scheduleLoadIfNeeded("stopSuccess")
      }

      override fun onFailure(error: String) {
        scheduleLoadIfNeeded("stopFailure")
      }
    })
  }

  /**
   * Bumps the generation first so callbacks from the dropped connection are ignored. A
   * "replaceDevice" reason suppresses the "disconnected" event. The manager is released only when
   * no discovery is active.
   */
  fun disconnect(arguments: Map<String, Any?>, result: MethodChannel.Result) {
    val device = connectedDevice
    val reason = arguments["reason"] as? String ?: ""
    val replacingDevice = reason == "replaceDevice"
    connectionGeneration += 1
    stopPositionPolling()
    stopActivePlayback("disconnect")
    if (device != null) {
      dlnaManager.disconnect(device)
      if (!replacingDevice) {
        emitConnection(connectionToken ?: "", "disconnected", device)
      }
    }
    connectedDevice = null
    player = null
    readyToLoad = false
    castPlaybackToken = ""
    zeroPollCount()
    if (discoveryToken == null) {
      releaseManager()
    }
    result.success(null)
  }

  /**
   * Builds maps for the non-excluded known devices, marking the connected one. If the connected
   * device has left devicesById, for example through onRemoved, it is still appended as
   * "connected".
   */
  fun buildDeviceList(): List<Map<String, Any?>> {
    val connected = connectedDevice
    val connectedDeviceId = connected?.id
    val result = devicesById.values
        .filterNot(::isExcluded)
        .map { device ->
          deviceToMap(device, if (device.id == connectedDeviceId) "connected" else "disconnected")
        }
      .toMutableList()

    if (connected != null && result.none { it["deviceId"] == connected.id }) {
      result.add(deviceToMap(connected, "connected"))
    }

    return result
  }

  /**
   * Bumps the generation and cancels the poll and discovery timers, so late callbacks and tasks
   * find nothing to act on; then it stops playback, disconnects and releases the manager.
   */
  fun dispose() {
    connectionGeneration += 1
    stopPositionPolling()
    discoveryTimeoutTask?.let(mainHandler::removeCallbacks)
    dlnaManager.removeListener(this)
    stopActivePlayback("dispose")
    connectedDevice?.let { runCatching { dlnaManager.disconnect(it) } }
    readyToLoad = false
    releaseManager()
  }

  /**
   * The sink is read when the posted block runs; if it is null then, the event is dropped.
   */
  private fun emit(type: String, payload: Map<String, Any?>) {
    mainHandler.post {
      eventSinkProvider()?.success(
        mapOf(
          "type" to type,
          "payload" to payload,
        ),
      )
    }
  }

  private fun emitDiscoveryState(state: String) {
    emit(
      "discoveryState",
      mapOf(
        "discoveryToken" to (discoveryToken ?: ""),
        "state" to state,
      ),
    )
  }

  private fun emitDeviceList() {
    emit(
      "deviceList",
      mapOf(
        "discoveryToken" to (discoveryToken ?: ""),
        "devices" to deviceListProvider(),
      ),
    )
  }

  private fun emitConnection(
    connectionToken: String,
    state: String,
    device: DlnaDevice?,
  ) {
    emit(
      "connection",
      mapOf(
        "connectionToken" to connectionToken,
        "state" to state,
        "device" to device?.let { deviceToMap(it, state) },
      ),
    )
  }

  /**
   * Dropped while no playback token is set, that is before the first load or after a disconnect.
   */
  private fun emitPlaybackState(state: String) {
    if (castPlaybackToken.isEmpty()) return
    emit(
      "playbackState",
      mapOf(
        "castPlaybackToken" to castPlaybackToken,
        "state" to state,
      ),
    )
  }

  private fun emitProgress(positionMs: Long, durationMs: Long) {
    if (castPlaybackToken.isEmpty()) return
    emit(
      "progress",
      mapOf(
        "castPlaybackToken" to castPlaybackToken,
        "positionMs" to positionMs,
        "durationMs" to durationMs,
      ),
    )
  }

  private fun emitVolume(volume: Double) {
    if (castPlaybackToken.isEmpty()) return
    emit(
      "volume",
      mapOf(
        "castPlaybackToken" to castPlaybackToken,
        "volume" to volume,
      ),
    )
  }

  private fun emitError(
    code: String,
    message: String,
    protocol: String?,
    deviceId: String?,
    requestToken: String?,
    isRecoverable: Boolean,
  ) {
    emit(
      "error",
      mapOf(
        "code" to code,
        "message" to message,
        "protocol" to protocol,
        "deviceId" to deviceId,
        "requestToken" to requestToken,
        "isRecoverable" to isRecoverable,
      ),
    )
  }

  /**
   * Posted so that devicesById is only changed on the main looper. Excluded models are never
   * stored, so they can never be connected.
   */
  override fun onAdded(device: DlnaDevice) {
    mainHandler.post {
      if (isExcluded(device)) return@post
      devicesById[device.id] = device
      emitDiscoveryState("found")
      emitDeviceList()
    }
  }

  override fun onRemoved(device: DlnaDevice) {
    mainHandler.post {
      devicesById.remove(device.id)
      emitDeviceList()
    }
  }

  private fun isExcluded(device: DlnaDevice): Boolean {
    return device.address.modelName in excludedModels
  }

  /**
   * An empty name becomes "DLNA", and stableId prefixes the protocol, for example "dlna:abc". The
   * capabilities are the same for every device.
   */
  private fun deviceToMap(device: DlnaDevice, connectionState: String): Map<String, Any?> {
    val address = device.address
    val displayName = device.name.ifEmpty { "DLNA" }
    return mapOf(
      "deviceId" to device.id,
      "stableId" to "$DLNA_PROTOCOL:${device.id}",
      "name" to displayName,
      "protocol" to DLNA_PROTOCOL,
      "category" to "appCast",
      "connectionState" to connectionState,
      "capabilities" to mapOf(
        "supportsPlayPause" to true,
        "supportsPreviousNext" to false,
        "supportsSeek" to true,
        "supportsVolume" to true,
        "supportsProgress" to true,
        "supportsPlaybackState" to true,
        "supportsSetSource" to true,
      ),
      "isAirPlayRoute" to false,
      "isAvailable" to true,
      "modelName" to address.modelName,
      "rawLocation" to address.location?.toString(),
      "platformDeviceId" to device.id,
      "extra" to mapOf(
        "modelDescription" to (address.modelDescription ?: ""),
        "modelNumber" to (address.modelNumber ?: ""),
      ),
    )
  }

  /**
   * Dispatches by "type". "loadMedia" passes its nested mediaSource map to loadCastMedia as the
   * arguments, so that map must carry loadCastMedia's keys. play, pause and stop succeed silently
   * without a connection, and unknown types also succeed.
   */
  fun handleCommand(arguments: Map<String, Any?>, result: MethodChannel.Result) {
    val connection = player
    when (arguments["type"] as? String) {
      "loadMedia" -> {
        val mediaSource = (arguments["mediaSource"] as? Map<String, Any?>)
        if (mediaSource == null) {
          result.error("invalid_arguments", "loadMedia command requires mediaSource.", null)
          return
        }
        loadCastMedia(mediaSource, result)
      }

      "play" -> {
        if (connection == null) {
          result.success(null)
          return
        }
        connection.play(createResultCallback(result))
      }

      "pause" -> {
        if (connection == null) {
          result.success(null)
          return
        }
        connection.pause(createResultCallback(result))
      }

      "stop" -> {
        if (connection == null) {
          result.success(null)
          return
        }
        connection.stop(createResultCallback(result))
      }

      "seek" -> {
        val positionMs = (arguments["positionMs"] as? Number)?.toLong() ?: 0L
        seekTo(positionMs, result)
      }

      "setVolume" -> {
        val volume = (arguments["volume"] as? Number)?.toDouble() ?: 0.0
        setVolume(volume, result)
      }

      else -> result.success(null)
    }
  }

  /**
   * Waits LOAD_DELAY_MS, then loads only if player is still the same connection; otherwise the
   * call fails with not_connected.
   */
  private fun scheduleLoad(
    connection: DlnaConnection,
    url: String,
    title: String,
    metadata: String,
    startPositionMs: Long,
    autoPlay: Boolean,
    result: MethodChannel.Result,
  ) {
    mainHandler.postDelayed(
      {
        if (player !== connection) {
          result.error("not_connected", "DLNA device changed before loading media.", null)
          return@postDelayed
        }
        startPlayback(connection, url, title, metadata, startPositionMs, autoPlay, result)
      },
      LOAD_DELAY_MS,
    )
  }

  /**
   * completed makes fail, complete and the LOAD_MEDIA_TIMEOUT_MS timer race so the result is
   * answered exactly once. If the load or play has not finished within 8000 ms, the timer reports
   * loadMediaTimeout, and when it fires after completion it does nothing.
   */
  private fun startPlayback(
    connection: DlnaConnection,
    url: String,
    title: String,
    metadata: String,
    startPositionMs: Long,
    autoPlay: Boolean,
    result: MethodChannel.Result,
  ) {
    val completed = AtomicBoolean(false)
    val fail = { _: String, message: String ->
      if (completed.compareAndSet(false, true)) {
        emitPlaybackState("failed")
        emitError(
          code = "loadMediaFailed",
          message = message,
          protocol = DLNA_PROTOCOL,
          deviceId = connectedDevice?.id,
          requestToken = castPlaybackToken,
          isRecoverable = true,
        )
        result.error("load_media_failed", message, null)
      }
    }
    val complete = { state: String ->
      if (completed.compareAndSet(false, true)) {
        emitPlaybackState(state)
        startPositionPolling()
        result.success(null)
      }
    }
    mainHandler.postDelayed({
      fail("loadMediaTimeout", "DLNA load media timeout.")
    }, LOAD_MEDIA_TIMEOUT_MS)

    val playCallback = object : ResultCallback<Unit> {
      override fun onSuccess(result_: Unit) {
        if (completed.get()) return
        // Seek and pause are sent without callbacks, so their failures do not affect the result.
        if (startPositionMs > 0) {
          connection.seek(startPositionMs, null)
        }
        if (!autoPlay) {
          connection.pause(null)
          complete("paused")
          return
        }
        connection.play(object : ResultCallback<Unit> {
          override fun onSuccess(result_: Unit) {
            if (completed.get()) return
            complete("playing")
          }

          override fun onFailure(error: String) {
            fail("play failed", error)
          }
        })
      }

      override fun onFailure(error: String) {
        fail("setPlayUrl failed", error)
      }
    }

    if (metadata.isNotEmpty()) {
      connection.loadWithMetadata(url, metadata, playCallback)
    } else {
      connection.loadWithTitle(url, title, playCallback)
    }
  }

  /**
   * Negative positions are clamped to 0; without a connection the call succeeds with no effect.
   */
  fun seekTo(positionMs: Long, result: MethodChannel.Result) {
    val connection = player
    if (connection == null) {
      result.success(null)
      return
    }
    connection.seek(positionMs.coerceAtLeast(0L), createResultCallback(result))
  }

  fun setVolume(volume: Double, result: MethodChannel.Result) {
    // Converts 0..1 to a whole percent. For example, 0.456 becomes 45 and 1.7 becomes 100; on
    // success the echoed volume is 45 / 100.0 = 0.45.
    val volumePercent = (volume.coerceIn(0.0, 1.0) * 100).toInt()
    val connection = player
    if (connection == null) {
      result.success(null)
      return
    }
    connection.setVolume(volumePercent, object : ResultCallback<Unit> {
      override fun onSuccess(result_: Unit) {
        emitVolume(volumePercent / 100.0)
        result.success(null)
      }

      override fun onFailure(error: String) {
        emitError(
          code = "commandTimeout",
          message = error,
          protocol = DLNA_PROTOCOL,
          deviceId = connectedDevice?.id,
          requestToken = castPlaybackToken,
          isRecoverable = true,
        )
        result.error("command_failed", error, null)
      }
    })
  }

  /**
   * Cancels any running poll, posts the first poll immediately and re-posts every
   * POSITION_POLL_INTERVAL_MS. If player is null or the token is empty, a run returns before
   * re-posting, which ends the loop until the next successful load.
   */
  private fun startPositionPolling() {
    stopPositionPolling()
    val pollTask = object : Runnable {
      override fun run() {
        val connection = player ?: return
        if (castPlaybackToken.isEmpty()) return

        connection.subscribePosition(object : unnamed.ResultCallback<Timeline> {
          override fun onSuccess(result: Timeline) {
            // Converted from seconds to milliseconds; for example, 83 seconds gives 83000.
            val positionMs = DlnaTimeParser.toSeconds(result.position) * 1000L
            val totalMs = DlnaTimeParser.toSeconds(result.duration) * 1000L
            // A zero device duration keeps the previous value, such as the one from the load
            // arguments.
            if (totalMs > 0) {
              durationMs = totalMs
            }
            emitProgress(positionMs, durationMs)
          }

          override fun onFailure(error: String) = Unit
        })

        connection.subscribeState(object : unnamed.ResultCallback<TransportInfo> {
          override fun onSuccess(result: TransportInfo) {
            handlePlaybackState(result.state, "polling")
          }

          override fun onFailure(error: String) = Unit
        })

        connection.subscribeVolume(object : unnamed.ResultCallback<Int> {
          override fun onSuccess(result: Int) {
            // The device reports percent, so 45 is emitted as 0.45.
            emitVolume(result / 100.0)
          }

          override fun onFailure(error: String) = Unit
        })

        mainHandler.postDelayed(this, POSITION_POLL_INTERVAL_MS)
      }
    }
    mainHandler.post(pollTask)
    positionPollTask = pollTask
  }

  private fun stopPositionPolling() {
    positionPollTask?.let(mainHandler::removeCallbacks)
    positionPollTask = null
  }

  /**
   * STOPPED must be seen on MIN_STOPPED_POLL_COUNT consecutive polls before "stopped" is emitted
   * once: the ninth poll returns, and the tenth raises the count to 10 and emits. Any other state
   * resets the count and emits its mapped name.
   */
  private fun handlePlaybackState(state: PlaybackState, source: String) {
    if (state == PlaybackState.STOPPED) {
      // "stopped" is reported once, after enough consecutive stopped polls.
      if (stopReported || ++stoppedPollCount < MIN_STOPPED_POLL_COUNT) {
        return
      }
      stopReported = true
      emitPlaybackState("stopped")
      return
    }

    zeroPollCount()
    emitPlaybackState(playbackStateName(state))
  }

  private fun playbackStateName(state: PlaybackState): String {
    return when (state) {
      PlaybackState.PLAYING -> "playing"
      PlaybackState.PAUSED -> "paused"
      PlaybackState.TRANSITIONING -> "buffering"
      PlaybackState.STOPPED -> "stopped"
    }
  }

  /**
   * Called on connect, load and disconnect, so each new session or track can report "stopped"
   * again.
   */
  private fun zeroPollCount() {
    stoppedPollCount = 0
    stopReported = false
  }

  /**
   * Stops both player and the manager's current connection when they differ, ignoring errors, so
   * neither keeps playing across a reset.
   */
  private fun stopActivePlayback(source: String) {
    val connection = player
    runCatching { connection?.stop(null) }
    val direct = dlnaManager.getConnection()
    if (direct != null && direct !== connection) {
      runCatching { direct.stop(null) }
    }
  }

  /**
   * Does nothing if not started; resetting the flag lets the next initialize start the manager
   * again.
   */
  private fun releaseManager() {
    if (!initialized) {
      return
    }
    runCatching { dlnaManager.release(appContext) }
    initialized = false
  }

  private fun buildDidlMetadata(
    url: String,
    title: String,
    artist: String,
    mimeType: String,
  ): String {
    val safeTitle = escapeXml(title.ifBlank { "Music" })
    val safeArtist = escapeXml(artist)
    val protocolInfo = escapeXml(mimeType.ifBlank { "audio/*" })
    val safeUrl = escapeXml(url)
    return """
      <?xml version="1.0" encoding="UTF-8"?>
      <DIDL-Lite xmlns="urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/" xmlns:dc="http://purl.org/dc/elements/1.1/" xmlns:upnp="urn:schemas-upnp-org:metadata-1-0/upnp/">
        <item id="0" parentID="0" restricted="0">
          <dc:title>$safeTitle</dc:title>
          <upnp:artist>$safeArtist</upnp:artist>
          <upnp:class>object.item.audioItem.musicTrack</upnp:class>
          <res protocolInfo="http-get:*:$protocolInfo:*">$safeUrl</res>
        </item>
      </DIDL-Lite>
    """.trimIndent()
  }

  /**
   * & is replaced first; if it came later, the "&lt;" produced from "<" would become "&amp;lt;".
   */
  private fun escapeXml(value: String): String {
    return value
      .replace("&", "&amp;")
      .replace("<", "&lt;")
      .replace(">", "&gt;")
      .replace("\"", "&quot;")
      .replace("'", "&apos;")
  }

  private companion object {
    const val DLNA_PROTOCOL = "dlna"
    const val DISCOVERY_TIMEOUT_MS = 10000L
    const val LOAD_DELAY_MS = 300L
    const val LOAD_MEDIA_TIMEOUT_MS = 8000L
    /**
     * With a 1000 ms poll interval, this needs about ten seconds of continuous STOPPED before
     * reporting.
     */
    const val MIN_STOPPED_POLL_COUNT = 10
    const val POSITION_POLL_INTERVAL_MS = 1000L
  }
}
