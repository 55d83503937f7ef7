package unnamed

import java.net.URI

/** A DLNA renderer as the app lists it: the manager's id, a display name and where it is. */
data class DlnaDevice(val id: String, val name: String, val address: DeviceAddress)

/** Where a renderer is and what its description says; [location] is its description's URI. */
data class DeviceAddress(
    val ip: String?,
    val mac: String?,
    val hostName: String?,
    val uri: URI?,
    val modelName: String?,
    val modelDescription: String?,
    val modelNumber: String?,
) {
    val location: URI? get() = uri
}

interface DevicesObserver {
    fun onAdded(device: DlnaDevice)

    fun onRemoved(device: DlnaDevice)
}

/** What a DLNA session reports while it connects and after. */
interface CastSessionListener {
    fun onConnecting()

    fun onConnected(device: DlnaDevice)

    fun onConnectFailed()

    fun onDisconnected(device: DlnaDevice)
}

/** Connects the app to one renderer at a time. */
abstract class DlnaConnector {
    abstract fun connect(trimDevice: DlnaDevice, listener: CastSessionListener): DlnaConnection?

    abstract fun disconnect(device: DlnaDevice)
}
