/*
 * Bridges a Flutter method channel and event channel to two casting backends, one for DLNA and one
 * for Google Cast. Attaching to the engine creates both channels and both controllers. The
 * controllers get lambdas that read the event sink and the merged device list at call time.
 * Discovery and device listing go to both backends. Media, command, seek and volume calls go to
 * the backend recorded by the last connectDevice call. Detaching disposes the controllers and
 * clears every field.
 */
package unnamed

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class CastPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    internal var context: android.content.Context? = null
    private var methodChannel: MethodChannel? = null
    private var eventChannel: EventChannel? = null
    private var eventSink: EventChannel.EventSink? = null
    private var dlnaCastController: DlnaCastController? = null
    private var googleCastController: CastCommandHandler? = null
    /**
     * Holds "dlna" or "googleCast" after connectDevice and null after disconnectDevice or detach.
     * Null and "dlna" both send playback calls to the DLNA controller.
     */
    private var currentProtocol: String? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        methodChannel = MethodChannel(binding.binaryMessenger, "trim_cast_plugin").also {
            it.setMethodCallHandler(this)
        }
        eventChannel = EventChannel(binding.binaryMessenger, "trim_cast_plugin/events").also {
            it.setStreamHandler(this)
        }

        // The providers are read on each use, so the controller sees null while no Dart listener
        // is subscribed and sees the new sink after a relisten.
        dlnaCastController = DlnaCastController(
            context = binding.applicationContext,
            eventSinkProvider = { eventSink },
            deviceListProvider = { collectDevices() },
        )
        googleCastController = GoogleCastControllerFactory.create(
            appContext = binding.applicationContext,
            eventSink = { eventSink },
            devices = { collectDevices() },
        )
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        dlnaCastController?.dispose()
        googleCastController?.dispose()
        dlnaCastController = null
        googleCastController = null
        context = null
        currentProtocol = null
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        eventChannel?.setStreamHandler(null)
        eventChannel = null
        eventSink = null
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Arguments that are not a map, including null, become an empty map, so each lookup below
        // yields null and takes its default.
        val args = call.arguments as? Map<String, Any?> ?: emptyMap()
        when (call.method) {
            "getPlatformCapabilities" -> result.success(
                mapOf(
                    "supportsAirPlay" to false,
                    "supportsDLNA" to true,
                    "supportsGoogleCast" to (googleCastController?.isSupported() ?: false),
                    "supportsAirPlayPicker" to false,
                    "canOpenAppSettings" to true,
                ),
            )
            "startDiscovery" -> {
                // Only a literal true enables a backend, and a missing or non-boolean flag skips
                // it. Backend results go to NoOpResult, so the Dart call succeeds at once even if
                // a backend reports an error.
                if (args["includeDLNA"] == true) {
                    dlnaCastController?.startDiscovery(args, NoOpResult)
                }
                if (args["includeGoogleCast"] == true) {
                    googleCastController?.startDiscovery(args, NoOpResult)
                }
                result.success(null)
            }
            "stopDiscovery" -> {
                dlnaCastController?.stopDiscovery(args, NoOpResult)
                googleCastController?.stopDiscovery(args, NoOpResult)
                result.success(null)
            }
            "getCurrentDevices" -> result.success(collectDevices())
            "connectDevice" -> {
                val protocol = args["protocol"] as? String
                when (protocol) {
                    "dlna" -> {
                        currentProtocol = protocol
                        // A null controller still answers with null, so the Dart call is never
                        // left pending. currentProtocol is set before the outcome of the connect
                        // is known.
                        dlnaCastController?.connectDevice(args, result) ?: result.success(null)
                    }
                    "googleCast" -> {
                        currentProtocol = protocol
                        googleCastController?.connectDevice(args, result) ?: result.success(null)
                    }
                    else -> result.error(
                        "unsupported_protocol",
                        "Unsupported cast protocol: $protocol.",
                        null,
                    )
                }
            }
            "disconnectDevice" -> {
                // Uses the protocol remembered from connectDevice when none is passed. If neither
                // is a known protocol, both backends are told to disconnect and their results are
                // discarded.
                val protocol = args["protocol"] as? String ?: currentProtocol
                when (protocol) {
                    "dlna" -> dlnaCastController?.disconnect(args, result) ?: result.success(null)
                    "googleCast" -> googleCastController?.disconnect(args, result) ?: result.success(null)
                    else -> {
                        dlnaCastController?.disconnect(args, NoOpResult)
                        googleCastController?.disconnect(args, NoOpResult)
                        result.success(null)
                    }
                }
                // Cleared whatever the outcome, even while a backend may still complete result
                // later, so playback calls go to DLNA until the next connect.
                currentProtocol = null
            }
            "loadCastMedia" -> {
                // Any protocol other than googleCast, including null when nothing is connected,
                // goes to the DLNA controller.
                if (currentProtocol == "googleCast") {
                    googleCastController?.loadCastMedia(args, result) ?: result.success(null)
                } else {
                    dlnaCastController?.loadCastMedia(args, result) ?: result.success(null)
                }
            }
            "sendCastCommand" -> {
                if (currentProtocol == "googleCast") {
                    googleCastController?.handleCommand(args, result) ?: result.success(null)
                } else {
                    dlnaCastController?.handleCommand(args, result) ?: result.success(null)
                }
            }
            "seekCastTo" -> {
                // A missing or non-numeric positionMs seeks to 0, and toLong truncates fractions,
                // so 1500.9 becomes 1500.
                val positionMs = (args["positionMs"] as? Number)?.toLong() ?: 0L
                if (currentProtocol == "googleCast") {
                    googleCastController?.seekTo(positionMs, result) ?: result.success(null)
                } else {
                    dlnaCastController?.seekTo(positionMs, result) ?: result.success(null)
                }
            }
            "setCastVolume" -> {
                // A missing or non-numeric volume sets 0.0 instead of leaving the volume as it is.
                val volume = (args["volume"] as? Number)?.toDouble() ?: 0.0
                if (currentProtocol == "googleCast") {
                    googleCastController?.setVolume(volume, result) ?: result.success(null)
                } else {
                    dlnaCastController?.setVolume(volume, result) ?: result.success(null)
                }
            }
            "showAirPlayPicker", "getCurrentAirPlayRoute" -> result.success(null)
            else -> result.notImplemented()
        }
    }

    /**
     * DLNA devices come first, then Google Cast devices. A null controller adds an empty list, so
     * the result is never null.
     */
    private fun collectDevices(): List<Map<String, Any?>> =
        dlnaDevices() + googleCastDevices()

    private fun dlnaDevices(): List<Map<String, Any?>> =
        dlnaCastController?.buildDeviceList().orEmpty()

    private fun googleCastDevices(): List<Map<String, Any?>> =
        googleCastController?.buildDeviceList().orEmpty()

    /**
     * Swallows backend results, so one Dart call can drive several backends and its own result is
     * answered only once.
     */
    private object NoOpResult : MethodChannel.Result {
        override fun success(result: Any?) = Unit

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit

        override fun notImplemented() = Unit
    }
}
