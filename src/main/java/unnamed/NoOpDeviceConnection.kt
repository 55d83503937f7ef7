/*
 * Implements DeviceConnection as a singleton whose overrides here ignore their arguments and do
 * nothing, so playback, transport and volume commands sent to it have no effect.
 */
package unnamed

object NoOpDeviceConnection:DeviceConnection{
    override fun stop(args: ActionArgs) {

    }

    override fun pause(args: ActionArgs) {
    }

    override fun next(args: ActionArgs) {
    }

    override fun play(speed: String, args: ActionArgs) {
    }

    override fun previous(args: ActionArgs) {
    }

    override fun setAvTransportUri(uri: String, title: String, args: ActionArgs) {

    }

    override fun setMute(args: ActionArgs) {

    }

    override fun setNextAvTransportUri(uri: String, mediaInfo: String, args: ActionArgs) {
    }

    override fun setVolume(volume: Int, args: ActionArgs) {
    }

    override fun seek(position: Long, args: ActionArgs) {

    }


}
