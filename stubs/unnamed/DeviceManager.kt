// Stand-in for the DLNA library under RendererController (not served): search, devices, connections and UPnP actions, run against the in-process renderers.
package unnamed

import android.content.Context

/** Finds renderers, tells the registered callbacks of arrivals and departures, and connects to them. */
object DeviceManager {
    private val controlPoint = ControlPoint()
    private val callbacks = mutableListOf<DeviceCallback>()
    private val devices = linkedMapOf<String, Device>()
    private val connections = mutableMapOf<String, Pair<RendererController, DeviceChangeListener>>()
    private var searching = false

    fun start(context: Context) {
        searching = true
        search()
    }

    fun stop(context: Context) {
        searching = false
        devices.clear()
    }

    fun registerCallback(callback: DeviceCallback) {
        if (callback !in callbacks) callbacks += callback
    }

    fun unregisterCallback(callback: DeviceCallback) {
        callbacks -= callback
    }

    fun getCurrentDevices(): List<Device> = devices.values.toList()

    /** Searches again: a given device that still answers is announced again, one that no longer answers has left. */
    fun rescan(known: List<Device>) {
        search()
        val (present, gone) = known.partition { InProcessRenderer.at(it.resolveUrl(avTransportUrl())) != null }
        present.forEach { device -> callbacks.toList().forEach { it.onAdded(device) } }
        gone.forEach { device ->
            devices.remove(device.info.id)
            callbacks.toList().forEach { it.onRemoved(device) }
            connections.remove(device.info.id)?.let { (controller, listener) ->
                controller.suppressed = true
                listener.onRemoved(device)
            }
        }
    }

    /** Null when the renderer does not answer; else the listener hears onAdded once connected. */
    fun connect(device: Device, listener: DeviceChangeListener): DeviceConnection? {
        InProcessRenderer.at(device.resolveUrl(avTransportUrl())) ?: return null
        val controller = RendererController(controlPoint, device, listener)
        connections[device.info.id!!] = controller to listener
        listener.onAdded(device)
        return controller
    }

    fun disconnect(device: Device) {
        connections.remove(device.info.id)?.first?.suppressed = true
    }

    fun avTransportUrl() = "/AVTransport/control"

    fun renderingControlUrl() = "/RenderingControl/control"

    fun connectionManagerUrl() = "/ConnectionManager/control"

    /** The search: each renderer on the network answers with its description. */
    private fun search() {
        if (!searching) return
        InProcessRenderer.online.forEach { renderer ->
            if (renderer.udn in devices) return@forEach
            val details = DeviceAddress(
                null, null, renderer.hostName, renderer.location,
                renderer.modelName, renderer.modelDescription, renderer.modelNumber,
            )
            val device = Device(Endpoint(renderer.hostName), DeviceInfo(renderer.udn, details))
            devices[renderer.udn] = device
            callbacks.toList().forEach { it.onAdded(device) }
        }
    }
}

class Device(val endpoint: Endpoint, val info: DeviceInfo) {
    fun resolveUrl(path: String): String = info.details.uri!!.resolve(path).toString()
}

class Endpoint(private val address: String) {
    fun address(): String = address
}

/** The description's UDN, and its details in the app's own shape. */
class DeviceInfo(val id: String?, val details: DeviceAddress)

interface DeviceCallback {
    fun onAdded(device: Device)

    fun onRemoved(device: Device)
}

interface DeviceChangeListener {
    fun onAdded(device: Device)

    fun onRemoved(device: Device)

    fun onDeviceChanged(device: Device) {}

    fun onDeviceUpdated(device: Device) {}
}

/** One renderer's actions; the outcome of each comes back through its ActionArgs. */
interface DeviceConnection {
    fun stop(args: ActionArgs)

    fun setAvTransportUri(uri: String, title: String, args: ActionArgs)

    fun pause(args: ActionArgs)

    fun setVolume(volume: Int, args: ActionArgs)

    fun next(args: ActionArgs)

    fun seek(position: Long, args: ActionArgs)

    fun setMute(args: ActionArgs)

    fun previous(args: ActionArgs)

    fun play(speed: String, args: ActionArgs)

    fun setNextAvTransportUri(uri: String, mediaInfo: String, args: ActionArgs)

    fun getPositionInfo(args: ActionArgs) {}

    fun getTransportInfo(args: ActionArgs) {}

    fun getVolume(args: ActionArgs) {}
}

/** An action's outcome: its out-arguments by name, or the renderer's fault. */
class ActionArgs(val success: (Map<String, String>) -> Unit, val failure: (String) -> Unit)

class ActionEvent

class SubscriptionOptions

typealias EventOptions = SubscriptionOptions

interface ServiceEventListener {
    fun onRenderingStateChanged(state: String) {}

    fun onRenderingError(message: String) {}

    fun onRenderingUpdate(message: String) {}
}

/** Sends actions to the renderer that a control URL names, in process instead of SOAP. */
class ControlPoint {
    fun execute(url: String, action: String, inArgs: Map<String, String>, args: ActionArgs) {
        val renderer = InProcessRenderer.at(url) ?: return args.failure("No renderer answers at $url.")
        val out = try {
            renderer.invoke(action, mapOf("InstanceID" to "0") + inArgs)
        } catch (fault: IllegalStateException) {
            return args.failure("$action failed: ${fault.message}")
        }
        args.success(out)
    }

    fun subscribe(url: String, listener: ServiceEventListener) {
        InProcessRenderer.at(url)?.subscribe(url, listener)
    }
}

open class ServiceController(private val controlPoint: ControlPoint, private val url: String) {
    fun subscribe(listener: ServiceEventListener, options: SubscriptionOptions) = controlPoint.subscribe(url, listener)

    protected fun act(action: String, args: ActionArgs, vararg inArgs: Pair<String, String>) =
        controlPoint.execute(url, action, mapOf(*inArgs), args)
}

class AvTransportController(controlPoint: ControlPoint, url: String) : ServiceController(controlPoint, url) {
    fun setAvTransportUri(uri: String, metadata: String, args: ActionArgs) =
        act("SetAVTransportURI", args, "CurrentURI" to uri, "CurrentURIMetaData" to metadata)

    fun setNextAvTransportUri(uri: String, metadata: String, args: ActionArgs) =
        act("SetNextAVTransportURI", args, "NextURI" to uri, "NextURIMetaData" to metadata)

    fun play(speed: String, args: ActionArgs) = act("Play", args, "Speed" to speed)

    fun pause(args: ActionArgs) = act("Pause", args)

    fun stop(args: ActionArgs) = act("Stop", args)

    /** [positionMs] goes out as REL_TIME "H:MM:SS". */
    fun seek(positionMs: Long, args: ActionArgs) = act("Seek", args, "Unit" to "REL_TIME", "Target" to upnpTime(positionMs / 1000))

    fun next(args: ActionArgs) = act("Next", args)

    fun previous(args: ActionArgs) = act("Previous", args)

    fun getPositionInfo(args: ActionArgs) = act("GetPositionInfo", args)

    fun getTransportInfo(args: ActionArgs) = act("GetTransportInfo", args)
}

class RenderingControlController(controlPoint: ControlPoint, url: String) : ServiceController(controlPoint, url) {
    fun setVolume(volume: Int, args: ActionArgs) = act("SetVolume", args, "Channel" to "Master", "DesiredVolume" to "$volume")

    fun setMute(args: ActionArgs) = act("SetMute", args, "Channel" to "Master", "DesiredMute" to "1")

    fun getVolume(args: ActionArgs) = act("GetVolume", args, "Channel" to "Master")
}

class ConnectionManagerController(controlPoint: ControlPoint, url: String) : ServiceController(controlPoint, url)

/** Seconds as UPnP's "H:MM:SS". */
fun upnpTime(seconds: Long) = "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
