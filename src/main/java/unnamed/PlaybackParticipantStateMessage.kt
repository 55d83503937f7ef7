/*
 * Holds one participant's playback state in nullable fields and converts it to and from a
 * positional list. toList and fromList share the index order 0 to 5, so a change to one must be
 * matched in the other.
 */
package unnamed

data class PlaybackParticipantStateMessage (
  val participantId: String?,
  val generation: Long?,
  val engineEpoch: String?,
  val isPlaying: Boolean?,
  val userWantsPlayback: Boolean?,
  val mediaContextId: String?

)
{
  fun toList(): List<Any?> {
    return listOf(
      participantId,
      generation,
      engineEpoch,
      isPlaying,
      userWantsPlayback,
      mediaContextId,
    )
  }
  companion object {
    fun fromList(__pigeon_list: List<Any?>): PlaybackParticipantStateMessage {
      val participantId = __pigeon_list[0] as String?
      val generation = __pigeon_list[1].let { if (it is Int) it.toLong() else it as Long? }
      val engineEpoch = __pigeon_list[2] as String?
      val isPlaying = __pigeon_list[3] as Boolean?
      val userWantsPlayback = __pigeon_list[4] as Boolean?
      val mediaContextId = __pigeon_list[5] as String?
      return PlaybackParticipantStateMessage(participantId, generation, engineEpoch, isPlaying, userWantsPlayback, mediaContextId)
    }
  }
}
