// Stand-in for DLNA media renderers (devices, not rebuilt): in-process renderers that keep what the actions set; a test or the start adds them to `online`.
package unnamed

import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList

class InProcessRenderer(
    val udn: String,
    val hostName: String,
    val modelName: String,
    val modelDescription: String = "",
    val modelNumber: String = "",
) {
    val location: URI = URI("inproc", hostName, "/description.xml", null)
    var uri = ""
    var metadata = ""
    var transportState = "NO_MEDIA_PRESENT"
    var positionSeconds = 0L
    var trackDurationSeconds = 0L
    var volume = 50
    var mute = false

    /** The names of the actions it was sent, in order. */
    val actions = mutableListOf<String>()
    private val subscribers = mutableListOf<Pair<String, ServiceEventListener>>()

    fun subscribe(url: String, listener: ServiceEventListener) {
        subscribers += url to listener
    }

    /** Runs one action; a fault throws IllegalStateException with the UPnP error. */
    fun invoke(action: String, inArgs: Map<String, String>): Map<String, String> {
        actions += action
        return when (action) {
            "SetAVTransportURI" -> {
                uri = inArgs.getValue("CurrentURI")
                metadata = inArgs.getValue("CurrentURIMetaData")
                positionSeconds = 0
                transition("STOPPED")
            }
            "Play" -> transition("PLAYING")
            "Pause" -> transition("PAUSED_PLAYBACK")
            "Stop" -> {
                positionSeconds = 0
                transition(if (uri.isEmpty()) "NO_MEDIA_PRESENT" else "STOPPED")
            }
            "Seek" -> {
                check(uri.isNotEmpty()) { "701 Transition not available" }
                positionSeconds = DlnaTimeParser.toSeconds(inArgs.getValue("Target"))
                emptyMap()
            }
            "GetPositionInfo" -> mapOf(
                "TrackURI" to uri,
                "RelTime" to upnpTime(positionSeconds),
                "TrackDuration" to upnpTime(trackDurationSeconds),
            )
            "GetTransportInfo" -> mapOf("CurrentTransportState" to transportState, "CurrentTransportStatus" to "OK")
            "SetVolume" -> {
                volume = inArgs.getValue("DesiredVolume").toInt()
                notify("RenderingControl") { it.onRenderingUpdate("Volume $volume") }
            }
            "SetMute" -> {
                mute = inArgs.getValue("DesiredMute") == "1"
                notify("RenderingControl") { it.onRenderingUpdate("Mute $mute") }
            }
            "GetVolume" -> mapOf("CurrentVolume" to "$volume")
            else -> error("401 Invalid Action")
        }
    }

    /** Play and Pause need media; each change of state is an event to the AVTransport subscribers. */
    private fun transition(state: String): Map<String, String> {
        check(uri.isNotEmpty() || state == "NO_MEDIA_PRESENT") { "701 Transition not available" }
        transportState = state
        return notify("AVTransport") { it.onRenderingStateChanged(state) }
    }

    private fun notify(service: String, event: (ServiceEventListener) -> Unit): Map<String, String> {
        subscribers.filter { service in it.first }.forEach { event(it.second) }
        return emptyMap()
    }

    companion object {
        /** The renderers on the network. */
        val online = CopyOnWriteArrayList<InProcessRenderer>()

        /** The renderer that a description or control URL points at. */
        fun at(url: String): InProcessRenderer? = online.firstOrNull { it.location.authority == URI(url).authority }
    }
}
