/*
 * Wraps one media renderer device as a DeviceConnection by building controllers for its AV
 * transport, rendering control and connection manager services, each subscribed to events as soon
 * as it is constructed. Volume and mute calls go to the rendering control controller, every other
 * action goes to the AV transport controller, and none uses the connection manager. Only AV
 * transport events reach the DeviceChangeListener, and only while suppressed is false.
 */
package unnamed

class RendererController(
    controlPoint: ControlPoint,
    device: Device,
    private val listener: DeviceChangeListener
) : DeviceConnection {

    /**
     * Built through the helper below, which also subscribes the listener that forwards transport
     * events.
     */
    private val avTransportController: AvTransportController = createAvTransportController(controlPoint, device)

    /**
     * The service URL from DeviceManager is resolved against the device before the controller is
     * made; its subscribed listener overrides no callbacks.
     */
    private val renderingControlController: RenderingControlController = RenderingControlController(
        controlPoint, device.resolveUrl(DeviceManager.renderingControlUrl())
    ).also {
        it.subscribe(RenderingControlListener(), EventOptions())
    }

    private val connectionManagerController: ConnectionManagerController = ConnectionManagerController(
        controlPoint, device.resolveUrl(DeviceManager.connectionManagerUrl())
    ).also {
        it.subscribe(ConnectionManagerListener(), SubscriptionOptions())
    }

    override fun stop(args: ActionArgs) {
        avTransportController.stop(args)
    }

    override fun setAvTransportUri(
        uri: String,
        title: String,
        args: ActionArgs
    ) {
        avTransportController.setAvTransportUri(uri, title, args)
    }

    override fun pause(args: ActionArgs) {
        avTransportController.pause(args)
    }

    override fun setVolume(volume: Int, args: ActionArgs) {
        renderingControlController.setVolume(volume, args)
    }

    override fun next(args: ActionArgs) {
        avTransportController.next(args)
    }

    override fun seek(position: Long, args: ActionArgs) {
        avTransportController.seek(position, args)
    }

    /**
     * Takes no mute flag, so which mute state is set is decided by the controller.
     */
    override fun setMute(args: ActionArgs) {
        renderingControlController.setMute(args)
    }

    override fun previous(args: ActionArgs) {
        avTransportController.previous(args)
    }

    override fun play(speed: String, args: ActionArgs) {
        avTransportController.play(speed, args)
    }

    override fun setNextAvTransportUri(
        uri: String,
        mediaInfo: String,
        args: ActionArgs
    ) {
        avTransportController.setNextAvTransportUri(uri, mediaInfo, args)
    }

    override fun getPositionInfo(args: ActionArgs) {
        avTransportController.getPositionInfo(args)
    }

    override fun getTransportInfo(args: ActionArgs) {
        avTransportController.getTransportInfo(args)
    }

    override fun getVolume(args: ActionArgs) {
        renderingControlController.getVolume(args)
    }

    // 为 true 时不再向监听器下发回调
    var suppressed = false

    /**
     * State changes and errors both report onDeviceChanged, while update messages report
     * onDeviceUpdated; the event strings are dropped and only the device is passed on. Each
     * callback reads suppressed when the event arrives, so setting it later silences the listener
     * without unsubscribing.
     */
    private fun createAvTransportController(controlPoint: ControlPoint, device: Device) =
        AvTransportController(
            controlPoint,
            device.resolveUrl(DeviceManager.avTransportUrl())
        )
            .also { controller ->
                controller.subscribe(object : ServiceEventListener {
                    override fun onRenderingStateChanged(state: String) {
                        if (!suppressed){
                            listener.onDeviceChanged(device)
                        }
                    }

                    override fun onRenderingError(message: String) {
                        if (!suppressed){
                            listener.onDeviceChanged(device)
                        }
                    }

                    override fun onRenderingUpdate(message: String) {
                        if (!suppressed){
                            listener.onDeviceUpdated(device)
                        }
                    }
                }, SubscriptionOptions())
            }
}
