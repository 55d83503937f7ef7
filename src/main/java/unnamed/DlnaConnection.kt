package unnamed

/**
 * Controls the connected renderer. The subscribe calls are one-shot queries, which the caller
 * repeats to poll.
 */
interface DlnaConnection {
    fun play(callback: ResultCallback<Unit>)

    fun pause(callback: ResultCallback<Unit>?)

    fun stop(callback: ResultCallback<Unit>?)

    fun seek(positionMs: Long, callback: ResultCallback<Unit>?)

    fun setVolume(percent: Int, callback: ResultCallback<Unit>)

    fun loadWithMetadata(url: String, metadata: String, callback: ResultCallback<Unit>)

    fun loadWithTitle(url: String, title: String, callback: ResultCallback<Unit>)

    fun subscribePosition(callback: ResultCallback<Timeline>)

    fun subscribeState(callback: ResultCallback<TransportInfo>)

    fun subscribeVolume(callback: ResultCallback<Int>)
}

typealias TrimConnection = DlnaConnection

/** Position and track duration as the renderer reports them ("H:MM:SS"). */
data class Timeline(val position: String, val duration: String)

data class TransportInfo(val state: PlaybackState)

enum class PlaybackState { PLAYING, PAUSED, TRANSITIONING, STOPPED }

object DlnaTimeParser {
    /** "H:MM:SS", with or without a fraction, to whole seconds; anything else (such as "NOT_IMPLEMENTED") is 0. */
    fun toSeconds(time: String): Long =
        time.substringBefore('.').split(':').fold(0L) { total, part -> total * 60 + (part.toLongOrNull() ?: return 0L) }
}
