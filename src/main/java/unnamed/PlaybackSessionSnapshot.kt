/*
 * Groups a session's latest event sequence with its nullable owner, lease and pending ticket
 * identifiers.
 */
package unnamed

data class PlaybackSessionSnapshot(
    val latestEventSequence: Long,
    val ownerParticipantId: String?,
    val ownerGeneration: Long?,
    val activeLeaseId: String?,
    val pendingResumeTicketId: String?,
    val pendingRouteTransitionTicketId: String?,
)
