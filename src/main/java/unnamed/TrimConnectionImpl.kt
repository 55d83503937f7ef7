/*
 * Adapts DlnaConnection onto a DeviceConnection: each method sends one device action and wraps its
 * callback in ActionArgs built by query. Commands go through done, which ignores the action's
 * output map and reports Unit. The three subscribe methods pass a reader that turns the output map
 * into a Timeline, TransportInfo or volume. pause, stop and seek accept a null callback, and then
 * both success and failure are dropped.
 */
package unnamed

/**
 * A DlnaConnection over the library's DeviceConnection: each call is one UPnP action, whose answer
 * comes back through the ActionArgs it carries.
 */
internal class TrimConnectionImpl(private val connection: DeviceConnection) : DlnaConnection {
    /**
     * A fixed "1" is sent with every play.
     */
    override fun play(callback: ResultCallback<Unit>) = connection.play("1", done(callback))

    override fun pause(callback: ResultCallback<Unit>?) = connection.pause(done(callback))

    override fun stop(callback: ResultCallback<Unit>?) = connection.stop(done(callback))

    override fun seek(positionMs: Long, callback: ResultCallback<Unit>?) = connection.seek(positionMs, done(callback))

    override fun setVolume(percent: Int, callback: ResultCallback<Unit>) = connection.setVolume(percent, done(callback))

    override fun loadWithMetadata(url: String, metadata: String, callback: ResultCallback<Unit>) =
        connection.setAvTransportUri(url, metadata, done(callback))

    /**
     * The title goes into the same argument that loadWithMetadata fills with metadata, so the
     * device gets the plain title string in its place.
     */
    override fun loadWithTitle(url: String, title: String, callback: ResultCallback<Unit>) =
        connection.setAvTransportUri(url, title, done(callback))

    /**
     * A missing RelTime or TrackDuration becomes an empty string instead of failing the callback.
     */
    override fun subscribePosition(callback: ResultCallback<Timeline>) =
        connection.getPositionInfo(query(callback) { Timeline(it["RelTime"].orEmpty(), it["TrackDuration"].orEmpty()) })

    override fun subscribeState(callback: ResultCallback<TransportInfo>) =
        connection.getTransportInfo(query(callback) { TransportInfo(playbackState(it["CurrentTransportState"])) })

    /**
     * A missing or non-numeric CurrentVolume reads as 0, so "abc" gives 0.
     */
    override fun subscribeVolume(callback: ResultCallback<Int>) =
        connection.getVolume(query(callback) { it["CurrentVolume"]?.toIntOrNull() ?: 0 })

    private fun done(callback: ResultCallback<Unit>?) = query(callback) {}

    /**
     * With a null callback the safe call skips its argument, so read never runs.
     */
    private fun <T> query(callback: ResultCallback<T>?, read: (Map<String, String>) -> T) =
        ActionArgs({ callback?.onSuccess(read(it)) }, { callback?.onFailure(it) })

    /** UPnP's transport states; NO_MEDIA_PRESENT and any other count as stopped. */
    private fun playbackState(state: String?) = when (state) {
        "PLAYING" -> PlaybackState.PLAYING
        "PAUSED_PLAYBACK", "PAUSED_RECORDING" -> PlaybackState.PAUSED
        "TRANSITIONING" -> PlaybackState.TRANSITIONING
        else -> PlaybackState.STOPPED
    }
}
