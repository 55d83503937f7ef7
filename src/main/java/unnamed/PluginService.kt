/*
 * Bridges toasts between Dart and the host: the Gravity and ToastSettings values, a codec that
 * tags them, the host interface Dart calls, and the API that calls Dart back. Calls from Dart
 * arrive through setUp, one channel per method, and each answers once with a null result or an
 * error list. Countdown-end and button-press events go the other way. Each reports success, Dart's
 * error, or a connection error when nothing answers.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/** Where a toast stands on the screen. */
enum class Gravity(val raw: Int) {
    TOP(0),
    CENTER(1),
    BOTTOM(2);

    companion object {
        /**
         * An unknown raw number gives null rather than throwing.
         */
        fun ofRaw(raw: Int): Gravity? = values().firstOrNull { it.raw == raw }
    }
}

/** A toast that Dart asks for: tip text, button text, place, countdown and auto-dismiss seconds. */
data class ToastSettings(
    val uuid: String? = null,
    val title: String? = null,
    val message: String? = null,
    val gravity: Gravity? = null,
    val countdown: Long? = null,
    val autoDismissSeconds: Long? = null,
) {
    /**
     * This field order is the wire order that fromList reads back by index. Gravity stays an enum
     * here; the codec encodes it as its own tagged value.
     */
    fun toList(): List<Any?> = listOf(uuid, title, message, gravity, countdown, autoDismissSeconds)

    companion object {
        // The counts are read as Number because the standard codec decodes small integers as Int
        // and larger ones as Long. Both are widened to Long.
        fun fromList(list: List<Any?>): ToastSettings = ToastSettings(
            list[0] as String?,
            list[1] as String?,
            list[2] as String?,
            list[3] as Gravity?,
            (list[4] as Number?)?.toLong(),
            (list[5] as Number?)?.toLong(),
        )
    }
}

/** Adds type 129 for Gravity and 130 for ToastSettings to the standard types. */
object ToastMessageCodec : StandardMessageCodec() {
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type) {
        // A null payload or an unknown raw value decodes to null.
        129.toByte() -> (readValue(buffer) as Int?)?.let { Gravity.ofRaw(it) }
        130.toByte() -> (readValue(buffer) as? List<Any?>)?.let { ToastSettings.fromList(it) }
        else -> super.readValueOfType(type, buffer)
    }

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is Gravity -> {
                stream.write(129)
                // Writes the tag and then the raw Int through the standard encoding, so BOTTOM
                // goes out as tag 129 followed by integer 2.
                writeValue(stream, value.raw)
            }
            is ToastSettings -> {
                stream.write(130)
                writeValue(stream, value.toList())
            }
            else -> super.writeValue(stream, value)
        }
    }
}

/** Toasts that Dart shows, replaces and dismisses. */
interface PluginService {
    fun show(settings: ToastSettings)
    fun replace(settings: ToastSettings)
    fun dismiss(uuid: String)
    fun dismissAll()

    companion object {
        /** Sets up `api` to handle the messages through `binaryMessenger`; null removes it. */
        fun setUp(binaryMessenger: BinaryMessenger, api: PluginService?, messageChannelSuffix: String = "") {
            // Each entry casts its arguments by position. A wrong type throws inside runCatching
            // and is answered as an error list, and a normal return is answered with a null
            // result.
            PigeonResultWrapper.setUpHostApi(
                binaryMessenger, "dev.flutter.pigeon.trim_common_plugin.PluginService", messageChannelSuffix, ToastMessageCodec, api,
                mapOf(
                    "show" to { a, args, done -> done(runCatching { a.show(args[0] as ToastSettings) }) },
                    "replace" to { a, args, done -> done(runCatching { a.replace(args[0] as ToastSettings) }) },
                    "dismiss" to { a, args, done -> done(runCatching { a.dismiss(args[0] as String) }) },
                    "dismissAll" to { a, _, done -> done(runCatching { a.dismissAll() }) },
                )
            )
        }
    }
}

/** Toast events sent from the host to Dart. */
class PlatformToastFlutterApi(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
    fun onCountdownEnd(settingsArg: ToastSettings, callback: (Result<Unit>) -> Unit) = send("onCountdownEnd", settingsArg, callback)

    fun onPressedButton(settingsArg: ToastSettings, callback: (Result<Unit>) -> Unit) = send("onPressedButton", settingsArg, callback)

    private fun send(method: String, settingsArg: ToastSettings, callback: (Result<Unit>) -> Unit) {
        // An empty suffix adds nothing. Suffix "a" gives the channel name ending
        // ".onCountdownEnd.a".
        val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
        val channelName = "dev.flutter.pigeon.trim_common_plugin.PlatformToastFlutterApi.$method$separatedMessageChannelSuffix"
        BasicMessageChannel<Any?>(binaryMessenger, channelName, ToastMessageCodec).send(listOf(settingsArg)) {
            // A reply list longer than one entry is Dart's code, message and details error. A
            // shorter list means success. A reply that is not a list means nothing answered, and
            // it becomes a channel error.
            if (it is List<*>) {
                if (it.size > 1) {
                    callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
                } else {
                    callback(Result.success(Unit))
                }
            } else {
                callback(Result.failure(PigeonErrors.connectionError(channelName)))
            }
        }
    }
}
