/*
 * Carries one playback coordinator command over a list-based message channel, with every field
 * nullable. toList and fromList must keep the same nine positions in the same order, so adding or
 * moving a field means changing both. fromList widens Int values to Long for the two numeric
 * fields.
 */
package unnamed

/** 播放协调器命令消息。 */
data class PlaybackCoordinatorCommandMessage (
  /** 命令标识。 */
  val commandId: String? = null,
  /** 事件序号。 */
  val eventSequence: Long? = null,
  /** 命令类型。 */
  val `type`: String? = null,
  /** 命令原因。 */
  val reason: String? = null,
  /** 参与方标识。 */
  val participantId: String? = null,
  /** 代际号。 */
  val generation: Long? = null,
  /** 引擎纪元。 */
  val engineEpoch: String? = null,
  /** 恢复票据标识。 */
  val resumeTicketId: String? = null,
  /** 路由切换票据标识。 */
  val routeTransitionTicketId: String? = null
) {
  @Suppress("UNCHECKED_CAST")
  fun toList(): List<Any?> {
    // These positions define the wire layout, from commandId at index 0 to routeTransitionTicketId
    // at index 8.
    return listOf(
      commandId,
      eventSequence,
      type,
      reason,
      participantId,
      generation,
      engineEpoch,
      resumeTicketId,
      routeTransitionTicketId,
    )
  }
  companion object {
    @Suppress("UNCHECKED_CAST")
    fun fromList(`__pigeon_list`: List<Any?>): PlaybackCoordinatorCommandMessage {
      // Indexes 0 to 8 are read directly, so a shorter list throws an index error and a value of
      // the wrong type throws a cast error.
      val commandId = `__pigeon_list`[0] as String?
      val eventSequence = `__pigeon_list`[1].let { num -> if (num is Int) num.toLong() else num as Long? }
      val `type` = `__pigeon_list`[2] as String?
      val reason = `__pigeon_list`[3] as String?
      val participantId = `__pigeon_list`[4] as String?
      val generation = `__pigeon_list`[5].let { num -> if (num is Int) num.toLong() else num as Long? }
      val engineEpoch = `__pigeon_list`[6] as String?
      val resumeTicketId = `__pigeon_list`[7] as String?
      val routeTransitionTicketId = `__pigeon_list`[8] as String?
      return PlaybackCoordinatorCommandMessage(commandId, eventSequence, `type`, reason, participantId, generation, engineEpoch, resumeTicketId, routeTransitionTicketId)
    }
  }
}
