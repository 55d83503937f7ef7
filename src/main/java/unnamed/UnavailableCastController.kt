/*
 * Builds a CastController for builds without Google Cast. connect reports failure to its listener
 * and returns null. Calls with a result callback fail with UNAVAILABLE_MESSAGE, and starting
 * discovery sends a "googleCastUnavailable" error to the registered listener. Device lists are
 * empty and isAvailable is false.
 */
package unnamed

private const val UNAVAILABLE_MESSAGE = "Google Cast is unavailable in this build."

// Controller for builds without Google Cast: every request fails with the same message.
fun createUnavailableCastController(): CastController {
    return object : CastController {
        /**
         * Nothing in this object sets this to true, so isConnected stays false.
         */
        var connected = false
        var eventListener: CastEventListener? = null

        override fun connect(device: CastDevice, listener: CastConnectionListener): CastConnection? {
            // The failure is reported synchronously, so the listener runs before connect returns.
            listener.onConnectFailed()
            return null
        }

        override fun disconnect(device: CastDevice) {
        }

        override fun stopDiscovery() {
        }

        override fun dispose() {
            // After dispose, startDiscovery has no listener left to report to.
            eventListener = null
        }

        override fun discoveredDevices(): List<CastDevice> {
            return emptyList()
        }

        override fun isConnected(): Boolean {
            return connected
        }

        override fun isAvailable(): Boolean = false

        override fun load(source: CastMediaSource, callback: CastResultCallback?) {
            // With a null callback the failure goes unreported.
            callback?.onFailure(UNAVAILABLE_MESSAGE)
        }

        override fun seekTo(positionMs: Long, callback: CastResultCallback?) {
            callback?.onFailure(UNAVAILABLE_MESSAGE)
        }

        override fun sendCommand(command: CastCommand, callback: CastResultCallback?) {
            callback?.onFailure(UNAVAILABLE_MESSAGE)
        }

        override fun setListener(listener: CastEventListener?) {
            eventListener = listener
        }

        override fun setVolume(volume: Double, callback: CastResultCallback?) {
            callback?.onFailure(UNAVAILABLE_MESSAGE)
        }

        override fun startDiscovery(timeoutMs: Long) {
            // The timeout is ignored; the error goes only to a listener set through setListener.
            reportUnavailable()
        }

        fun reportUnavailable() {
            eventListener?.reportError("googleCastUnavailable", UNAVAILABLE_MESSAGE, false)
        }
    }
}
