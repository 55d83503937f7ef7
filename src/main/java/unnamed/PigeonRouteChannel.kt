/*
 * Sends route push and pop requests from Android to Flutter over a BasicMessageChannel and turns
 * each reply into a Kotlin Result. Each call builds a channel name from a fixed base plus an
 * optional suffix. It then sends its single argument wrapped in a list through the shared
 * RouteMessageCodec and passes the raw reply to a companion handler. A handler treats a
 * one-element list as success and a longer list as an error made of code, message and data. A
 * reply that is not a list, such as null, becomes a connection error naming the channel.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

@Suppress("DEPRECATION")
class PigeonRouteChannel(val binaryMessenger: BinaryMessenger, val messageChannelSuffix: String = "") {
    companion object {
        /**
         * The codec is fetched once, on first use, and shared by every instance and call.
         */
        private val messageCodec by lazy { RouteMessageCodec }
        fun getMessageCodec(): MessageCodec<Any?> {
            return messageCodec
        }

        @Suppress("FunctionName")
        fun handlePopRouteReply(callback: (Result<Unit>) -> Unit, channelName: String, message: Any?) {
            // Example: ["E1","bad",null] gives a failure carrying FlutterError("E1","bad",null),
            // while ["ok"] gives success and the element is ignored.
            if (message is List<*>) {
                if (message.size > 1) {
                    callback(
                        Result.failure(
                            FlutterError(
                                code = message[0] as String,
                                message = message[1] as String,
                                data = message[2] as String?
                            )
                        )
                    )
                } else {
                    callback(Result.success(Unit))
                }
            } else {
                callback(Result.failure(PigeonErrors.connectionError(channelName)))
            }
        }

        @Suppress("FunctionName")
        fun handlePushRouteReply(callback: (Result<Any?>) -> Unit, channelName: String, message: Any?) {
            if (message is List<*>) {
                if (message.size > 1) {
                    callback(
                        Result.failure(
                            FlutterError(
                                code = message[0] as String,
                                message = message[1] as String,
                                data = message[2] as String?
                            )
                        )
                    )
                } else {
                    // The single element is the value Flutter returned for the pushed route,
                    // passed through as Any?.
                    callback(Result.success(message[0]))
                }
            } else {
                callback(Result.failure(PigeonErrors.connectionError(channelName)))
            }
        }
    }
    fun popFlutterRoute(routeUuidArg: String, callback: (Result<Unit>) -> Unit) {
        // The suffix is appended after a dot, e.g. suffix "abc" makes the name end in
        // ".popFlutterRoute.abc"; an empty suffix keeps the base name. The handler gets the same
        // name for its connection error.
        val channelName = "dev.flutter.pigeon.trim_common_plugin.PlatformFlutterRouter.popFlutterRoute" +
            if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
        // A new channel object is built for each call; nothing is cached per instance.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, getMessageCodec())
        channel.send(listOf(routeUuidArg)) {
            handlePopRouteReply(callback, channelName, it)
        }
    }

    fun pushFlutterRoute(routeSettingsArg: PlatformRouteSettings, callback: (Result<Any?>) -> Unit) {
        val channelName = "dev.flutter.pigeon.trim_common_plugin.PlatformFlutterRouter.pushFlutterRoute" +
            if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
        val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, getMessageCodec())
        channel.send(listOf(routeSettingsArg)) {
            handlePushRouteReply(callback, channelName, it)
        }
    }
}
