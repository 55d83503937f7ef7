package unnamed

import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/** Builds the reply lists of pigeon host APIs: `[result]`, or `[code, message, details]`. */
object PigeonResultWrapper {
    fun wrapResult(result: Any?): List<Any?> = listOf(result)

    fun wrapError(exception: Throwable): List<Any?> =
        if (exception is FlutterError) {
            listOf(exception.code, exception.message, exception.data)
        } else {
            listOf(
                exception.javaClass.simpleName,
                exception.toString(),
                "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
            )
        }

    /**
     * Sets up `api` on one channel `<prefix>.<method>[.suffix]` for each call, or removes the
     * handlers when `api` is null. A call gets the message's argument list and answers through
     * its callback, once; what it throws is answered as an error.
     */
    fun <T> setUpHostApi(
        binaryMessenger: BinaryMessenger,
        prefix: String,
        messageChannelSuffix: String,
        codec: MessageCodec<Any?>,
        api: T?,
        calls: Map<String, (T, List<Any?>, (Result<Any?>) -> Unit) -> Unit>,
    ) {
        val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
        calls.forEach { (method, call) ->
            val channel = BasicMessageChannel<Any?>(binaryMessenger, "$prefix.$method$separatedMessageChannelSuffix", codec)
            if (api != null) {
                channel.setMessageHandler { message, reply ->
                    try {
                        call(api, message as? List<Any?> ?: emptyList()) { result ->
                            reply.reply(result.fold({ wrapResult(it.takeUnless { it == Unit }) }, ::wrapError))
                        }
                    } catch (exception: Throwable) {
                        reply.reply(wrapError(exception))
                    }
                }
            } else {
                channel.setMessageHandler(null)
            }
        }
    }
}
