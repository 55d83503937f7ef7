/*
 * Turns device add and remove events from a session into connected and disconnected callbacks,
 * carrying devices converted by the manager.
 */
package unnamed

internal class DeviceListenerAdapter(
    private val listener: CastSessionListener,
    private val manager: TrimDeviceManager
) : DeviceChangeListener {

    override fun onAdded(device: Device) {
        listener.onConnected(manager.toTrimDevice(device))
    }

    override fun onRemoved(device: Device) {
        listener.onDisconnected(manager.toTrimDevice(device))
    }
}
