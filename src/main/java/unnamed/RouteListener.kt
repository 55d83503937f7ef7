package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger

/** Route events sent from Dart to the host, one pigeon channel for each method. */
interface RouteListener {
    fun pop(arg: PlatformRouteSettings?)
    fun popAll()
    fun replace(oldRouteSettings: PlatformRouteSettings, newRouteSettings: Any?)
    fun push(arg: PlatformRouteSettings)
    fun didShowRoute(arg: PlatformRouteSettings)
    fun didChangeOverlayFlag(arg: PlatformRouteSettings)

    companion object {
        private val calls: Map<String, (RouteListener, List<Any?>) -> Unit> = mapOf(
            "pop" to { api, args -> api.pop(args[0] as PlatformRouteSettings?) },
            "popAll" to { api, _ -> api.popAll() },
            "replace" to { api, args -> api.replace(args[0] as PlatformRouteSettings, args[1]) },
            "push" to { api, args -> api.push(args[0] as PlatformRouteSettings) },
            "didShowRoute" to { api, args -> api.didShowRoute(args[0] as PlatformRouteSettings) },
            "didChangeOverlayFlag" to { api, args -> api.didChangeOverlayFlag(args[0] as PlatformRouteSettings) },
        )

        /** Sets up `api` to handle the messages through `binaryMessenger`; null removes it. */
        fun setUp(binaryMessenger: BinaryMessenger, api: RouteListener?, messageChannelSuffix: String = "") {
            val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
            calls.forEach { (method, call) ->
                val channel = BasicMessageChannel<Any?>(
                    binaryMessenger,
                    "dev.flutter.pigeon.trim_common_plugin.RouteListener.$method$separatedMessageChannelSuffix",
                    WrapperMessageCodec
                )
                if (api != null) {
                    channel.setMessageHandler { message, reply ->
                        val wrapped = try {
                            call(api, message as? List<Any?> ?: emptyList())
                            PigeonResultWrapper.wrapResult(null)
                        } catch (exception: Throwable) {
                            PigeonResultWrapper.wrapError(exception)
                        }
                        reply.reply(wrapped)
                    }
                } else {
                    channel.setMessageHandler(null)
                }
            }
        }
    }
}
