package unnamed

/** A command the coordinator issues to one participant; [sequence] orders them for replay. */
data class PlaybackCommand(
    val commandId: String,
    val sequence: Long,
    val kind: PlaybackCommandKind,
    val reason: String,
    val participantId: String,
    val generation: Long,
    val engineEpoch: String?,
    val ticketId: String?,
    val ticketKind: RecoveryTicketKind?,
    val mediaContextId: String? = null,
)

/** What a command asks of the participant; [wireName] is its name on the channel. */
enum class PlaybackCommandKind(val wireName: String) {
    PAUSE("pause"),
    RESUME("resume"),
    STOP("stop"),
    REBUILD("rebuild"),
    FEEDBACK("feedback"),
}

/** Why the owner was paused: the recovery ticket a command belongs to. */
enum class RecoveryTicketKind {
    INTERRUPTION,
    ROUTE_TRANSITION,
    OWNER_PREEMPTION,
}
