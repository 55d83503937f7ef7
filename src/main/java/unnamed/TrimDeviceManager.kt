/*
 * Tracks DLNA devices reported by DeviceManager and opens or closes sessions with them. The
 * callback object stores each raw Device under its converted id, ignores repeated adds and unknown
 * removes, and forwards changes to the registered DevicesObserver instances. connect looks devices
 * up in that map, so only devices reported through the callback can be connected. start registers
 * the callback before starting DeviceManager, and release undoes both.
 */
package unnamed

import android.content.Context

internal class TrimDeviceManager: DlnaConnector() {
    private var connection: TrimConnectionImpl? = null

    private val devices: MutableMap<String, Device> = mutableMapOf()
    private val listeners = mutableListOf<DevicesObserver>()
    val listener = object : DeviceCallback {
        override fun onAdded(device: Device) {
            val trimDevice = toTrimDevice(device)
            if (!devices.contains(trimDevice.id)){
                devices[trimDevice.id] = device
                listeners.forEach {
                    it.onAdded(trimDevice)
                }
            }
        }

        override fun onRemoved(device: Device) {
            val trimDevice = toTrimDevice(device)
            if (devices.contains(trimDevice.id)) {
                devices.remove(trimDevice.id)
                listeners.forEach {
                    it.onRemoved(trimDevice)
                }
            }
        }
    }

    override fun connect(
        trimDevice: DlnaDevice,
        listener: CastSessionListener
    ): TrimConnection? {
        // The adapter turns session device add and remove events into onConnected and
        // onDisconnected calls on the caller's listener.
        val device = devices[trimDevice.id]
        // An unknown device gets no connection; the caller, which has already sent "connecting",
        // reports the failure once.
        val connection = if (device != null) {
            DeviceManager.connect(device, DeviceListenerAdapter(listener, this))
        } else null
        if (connection != null){
            this.connection = TrimConnectionImpl(connection)
            return this.connection
        }
        return null
    }

    override fun disconnect(device: DlnaDevice) {
        // The stored connection is cleared even when the device is no longer known.
        connection = null
        devices[device.id]?.let {
            DeviceManager.disconnect(it)
        }
    }

    fun start(context: Context){
        registerListener()
        DeviceManager.start(context)
    }

    fun registerListener() {
        DeviceManager.registerCallback(listener)
    }
    fun unregisterListener() {
        DeviceManager.unregisterCallback(listener)
    }

    fun getListeners() = listeners

    fun getConnection() = connection

    fun addListener(listener: DevicesObserver){
        // A newly added observer is first sent onAdded for every device already known, so it
        // starts with the full list.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            devices.values.forEach { device ->
                listener.onAdded(toTrimDevice(device))
            }
        }
    }

    fun rescan() {
        // Asks DeviceManager to rescan, passing its own current device list.
        DeviceManager.rescan(DeviceManager.getCurrentDevices())
    }

    fun toTrimDevice(device: Device): DlnaDevice {
        // The display name is the endpoint address text, and a null info id makes the !! throw.
        val deviceName = device.endpoint.address().toString()
        val id = device.info.id
        val details = device.info.details
        val network = DeviceAddress(details.ip, details.mac, details.hostName, details.uri, details.modelName, details.modelDescription, details.modelNumber)
        return DlnaDevice(id!!, deviceName, network)
    }

    fun removeListener(listener: DevicesObserver){
        if (listeners.contains(listener))listeners.remove(listener)
    }

    fun release(context: Context){
        unregisterListener()
        DeviceManager.stop(context)
    }
}

internal typealias DlnaDeviceManager = TrimDeviceManager
