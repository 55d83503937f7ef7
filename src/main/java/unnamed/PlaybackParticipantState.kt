package unnamed

/** What a participant reports of its playback. */
data class PlaybackParticipantState(
    val participantId: String,
    val generation: Long,
    val engineEpoch: String?,
    val isPlaying: Boolean,
    val userWantsPlayback: Boolean,
    val mediaContextId: String?,
)
