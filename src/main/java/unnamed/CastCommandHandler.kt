/*
 * Declares the Cast calls that the plugin routes over its method channel, each replying through
 * the given MethodChannel.Result, and a factory that builds a CastSessionHandler from the app
 * context and two suppliers.
 */
package unnamed

import android.content.Context
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** The Google Cast side of CastPlugin: the channel's calls that it routes there. */
interface CastCommandHandler {
    fun startDiscovery(args: Map<*, *>, result: MethodChannel.Result)

    fun stopDiscovery(args: Map<*, *>, result: MethodChannel.Result)

    fun connectDevice(args: Map<*, *>, result: MethodChannel.Result)

    fun disconnect(args: Map<*, *>, result: MethodChannel.Result)

    fun loadCastMedia(args: Map<*, *>, result: MethodChannel.Result)

    fun handleCommand(args: Map<*, *>, result: MethodChannel.Result)

    fun seekTo(positionMs: Long, result: MethodChannel.Result)

    fun setVolume(volume: Double, result: MethodChannel.Result)

    fun isSupported(): Boolean

    fun buildDeviceList(): List<Map<String, Any?>>

    fun dispose()
}

object GoogleCastControllerFactory {
    /**
     * The sink and the device list are passed as functions, so the handler reads their current
     * values each time it calls them, not values fixed when it was created.
     */
    fun create(
        appContext: Context,
        eventSink: () -> EventChannel.EventSink?,
        devices: () -> List<Map<String, Any?>>,
    ): CastCommandHandler? = CastSessionHandler(appContext, eventSink, devices)
}
