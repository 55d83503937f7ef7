/*
 * Carries the acknowledgement of a playback command and converts it to and from a six-entry
 * positional list whose order toList and decode share.
 */
package unnamed

/**
 * 播放命令执行结果 ACK。
 */
data class PlaybackCommandAckMessage(
  /** 被确认的命令标识。 */
  val commandId: String?,
  /** 播放事件序号。 */
  val eventSequence: Long?,
  /** 播放引擎世代标识。 */
  val engineEpoch: String?,
  /** 播放端是否接受命令。 */
  val accepted: Boolean?,
  /** 当前是否正在播放。 */
  val isPlaying: Boolean?,
  /** 错误码。 */
  val errorCode: String?
) {
  fun toList(): List<Any?> {
    return listOf(
      commandId,
      eventSequence,
      engineEpoch,
      accepted,
      isPlaying,
      errorCode
    )
  }

  companion object {
    /**
     * Each slot is cast directly, so a shorter list or a wrongly typed entry throws, and
     * eventSequence accepts either Int or Long.
     */
    fun decode(list: List<Any?>): PlaybackCommandAckMessage {
      return PlaybackCommandAckMessage(
        commandId = list[0] as String?,
        // 序号可能以 Int 或 Long 传入
        eventSequence = list[1].let { if (it is Int) it.toLong() else it as Long? },
        engineEpoch = list[2] as String?,
        accepted = list[3] as Boolean?,
        isPlaying = list[4] as Boolean?,
        errorCode = list[5] as String?
      )
    }
  }
}
