/*
 * Declares the route events Dart sends to the host and wires them to channels under the
 * RouteListener prefix. The channels use RouteMessageCodec, so PlatformRouteSettings arrive
 * decoded from tag 128. Each handler casts its arguments by position and runs the method inside
 * runCatching. A cast failure or a throw replies with an error list, and a normal return replies
 * with a null result.
 */
package unnamed

import io.flutter.plugin.common.BinaryMessenger

/** Route events sent from Dart to the host, one pigeon channel for each method. */
interface RouteListener {
    /**
     * The nullable cast lets Dart pop with no settings.
     */
    fun pop(arg: PlatformRouteSettings?)
    fun popAll()
    /**
     * The new settings pass through untyped, as whatever the codec decoded.
     */
    fun replace(oldRouteSettings: PlatformRouteSettings, newRouteSettings: Any?)
    fun push(arg: PlatformRouteSettings)
    fun didShowRoute(arg: PlatformRouteSettings)
    fun didChangeOverlayFlag(arg: PlatformRouteSettings)

    companion object {
        /** Sets up `api` to handle the messages through `binaryMessenger`; null removes it. */
        fun setUp(binaryMessenger: BinaryMessenger, api: RouteListener?, messageChannelSuffix: String = "") {
            PigeonResultWrapper.setUpHostApi(
                binaryMessenger, "dev.flutter.pigeon.trim_common_plugin.RouteListener", messageChannelSuffix, RouteMessageCodec, api,
                mapOf(
                    "pop" to { a, args, done -> done(runCatching { a.pop(args[0] as PlatformRouteSettings?) }) },
                    "popAll" to { a, _, done -> done(runCatching { a.popAll() }) },
                    "replace" to { a, args, done -> done(runCatching { a.replace(args[0] as PlatformRouteSettings, args[1]) }) },
                    "push" to { a, args, done -> done(runCatching { a.push(args[0] as PlatformRouteSettings) }) },
                    "didShowRoute" to { a, args, done -> done(runCatching { a.didShowRoute(args[0] as PlatformRouteSettings) }) },
                    "didChangeOverlayFlag" to { a, args, done -> done(runCatching { a.didChangeOverlayFlag(args[0] as PlatformRouteSettings) }) },
                )
            )
        }
    }
}
