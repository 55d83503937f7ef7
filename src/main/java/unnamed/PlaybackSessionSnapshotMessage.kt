package unnamed

/**
 * Generated class from Pigeon that represents data sent in messages.
 * @property latestEventSequence Latest event sequence, if any.
 * @property replayBaseSequence Replay base sequence, if any.
 * @property ownerParticipantId Current owner participant id, if any.
 * @property ownerGeneration Current owner generation, if any.
 * @property activeLeaseId Current active lease id, if any.
 * @property pendingResumeTicketId Current unresolved resume ticket id, if any.
 * @property pendingRouteTransitionTicketId Current unresolved route transition ticket id, if any.
 */
data class PlaybackSessionSnapshotMessage (
  val latestEventSequence: Long? = null,
  val replayBaseSequence: Long? = null,
  val ownerParticipantId: String? = null,
  val ownerGeneration: Long? = null,
  val activeLeaseId: String? = null,
  val pendingResumeTicketId: String? = null,
  val pendingRouteTransitionTicketId: String? = null
)
{
  companion object {
    /**
     * Indexes 0 to 6 must follow the order written by toList; a shorter list throws
     * IndexOutOfBoundsException.
     */
    fun fromList(__pigeon_list: List<Any?>): PlaybackSessionSnapshotMessage {
      // Small numbers may arrive as Int, so they are widened to Long; null passes through the
      // nullable cast.
      val latestEventSequence = __pigeon_list[0].let { num -> if (num is Int) num.toLong() else num as Long? }
      val replayBaseSequence = __pigeon_list[1].let { num -> if (num is Int) num.toLong() else num as Long? }
      // A value of any other non-null type fails the cast with ClassCastException.
      val ownerParticipantId = __pigeon_list[2] as String?
      val ownerGeneration = __pigeon_list[3].let { num -> if (num is Int) num.toLong() else num as Long? }
      val activeLeaseId = __pigeon_list[4] as String?
      val pendingResumeTicketId = __pigeon_list[5] as String?
      val pendingRouteTransitionTicketId = __pigeon_list[6] as String?
      return PlaybackSessionSnapshotMessage(latestEventSequence, replayBaseSequence, ownerParticipantId, ownerGeneration, activeLeaseId, pendingResumeTicketId, pendingRouteTransitionTicketId)
    }
  }
  fun toList(): List<Any?> {
    // This order is the message layout and must stay in step with fromList.
    return listOf(
      latestEventSequence,
      replayBaseSequence,
      ownerParticipantId,
      ownerGeneration,
      activeLeaseId,
      pendingResumeTicketId,
      pendingRouteTransitionTicketId,
    )
  }
}
