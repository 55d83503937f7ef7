/*
 * Defines the messages and channels between Dart's playback participants and a native coordinator.
 * Each message class flattens to a list in field order with toList and is rebuilt from that list
 * with fromList. PlaybackSessionCodec tags each class with its own type byte, so a list arrives as
 * the right class. HostPlaybackSessionApi.setUp binds the handlers for calls from Dart, and
 * PlaybackFlutterApi sends commands, snapshots and diagnostics back to Dart, reading each reply as
 * success or as a FlutterError.
 */
package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * A Long field may arrive as Int when its value fits in 32 bits, so an Int is widened and anything
 * else is cast; null stays null, and a non-number throws ClassCastException.
 */
private fun Any?.toLongOrNull(): Long? = if (this is Int) toLong() else this as Long?

/** Generated class from Pigeon that represents data sent in messages. */
data class InitializeResponse (
  val nativeOwnershipMode: String,
  val coordinatorAvailable: Boolean,
  val supportsResolvedPath: Boolean,
  val supportsDeterministicSessionId: Boolean,
  val supportsPlaybackDiagnostics: Boolean,
  val supportsMediaContextReplay: Boolean,
  val supportsCoordinatorReset: Boolean
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): InitializeResponse {
      // Index 0 is the ownership mode; indices 1 to 6 are the six flags in constructor order, so
      // flags[0] is coordinatorAvailable. A list shorter than seven items, or a non-Boolean after
      // the first item, throws.
      val flags = __pigeon_list.drop(1).map { it as Boolean }
      return InitializeResponse(__pigeon_list[0] as String, flags[0], flags[1], flags[2], flags[3], flags[4], flags[5])
    }
  }
  // The order must match fromList: the mode string first, then the flags.
  fun toList(): List<Any?> {
    return listOf(
      nativeOwnershipMode,
      coordinatorAvailable,
      supportsResolvedPath,
      supportsDeterministicSessionId,
      supportsPlaybackDiagnostics,
      supportsMediaContextReplay,
      supportsCoordinatorReset,
    )
  }
}

/** Generated class from Pigeon that represents data sent in messages. */
data class PlaybackParticipantDescriptorMessage (
  val participantId: String? = null,
  val generation: Long? = null,
  val engineEpoch: String? = null,
  val shadowMode: Boolean? = null,
  val supportsBackgroundPlayback: Boolean? = null,
  val supportsForegroundRecovery: Boolean? = null,
  val foregroundRecoveryProtocolVersion: Long? = null
)
{
  companion object {
    /**
     * Every field is nullable, so null entries pass through; the two Long fields go through
     * toLongOrNull, so an Int-encoded number is widened.
     */
    fun fromList(__pigeon_list: List<Any?>): PlaybackParticipantDescriptorMessage {
      val participantId = __pigeon_list[0] as String?
      val generation = __pigeon_list[1].toLongOrNull()
      val engineEpoch = __pigeon_list[2] as String?
      val shadowMode = __pigeon_list[3] as Boolean?
      val supportsBackgroundPlayback = __pigeon_list[4] as Boolean?
      val supportsForegroundRecovery = __pigeon_list[5] as Boolean?
      val foregroundRecoveryProtocolVersion = __pigeon_list[6].toLongOrNull()
      return PlaybackParticipantDescriptorMessage(participantId, generation, engineEpoch, shadowMode, supportsBackgroundPlayback, supportsForegroundRecovery, foregroundRecoveryProtocolVersion)
    }
  }
  /**
   * The order must match the indices that fromList reads.
   */
  fun toList(): List<Any?> {
    return listOf(
      participantId,
      generation,
      engineEpoch,
      shadowMode,
      supportsBackgroundPlayback,
      supportsForegroundRecovery,
      foregroundRecoveryProtocolVersion,
    )
  }
}

/** Generated class from Pigeon that represents data sent in messages. */
data class CommandResult (
  val status: String,
  val engineEpoch: String? = null,
  val authoritativeGeneration: Long? = null
)
{
  companion object {
    /**
     * status must be a non-null String; engineEpoch and authoritativeGeneration may be null.
     */
    fun fromList(__pigeon_list: List<Any?>): CommandResult {
      return CommandResult(__pigeon_list[0] as String, __pigeon_list[1] as String?, __pigeon_list[2].toLongOrNull())
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      status,
      engineEpoch,
      authoritativeGeneration,
    )
  }
}

/** Generated class from Pigeon that represents data sent in messages. */
data class PlaybackDiagnosticMessage (
  val sequence: Long,
  val level: String,
  val phase: String,
  val reason: String,
  val selectedParticipantId: String? = null,
  val selectedGeneration: Long? = null,
  val engineEpoch: String? = null,
  val detail: String? = null
)
{
  companion object {
    fun fromList(__pigeon_list: List<Any?>): PlaybackDiagnosticMessage {
      // sequence is required: a null entry fails the !! check, so the message cannot be decoded.
      val sequence = __pigeon_list[0].toLongOrNull()!!
      val level = __pigeon_list[1] as String
      val phase = __pigeon_list[2] as String
      val reason = __pigeon_list[3] as String
      val selectedParticipantId = __pigeon_list[4] as String?
      val selectedGeneration = __pigeon_list[5].toLongOrNull()
      val engineEpoch = __pigeon_list[6] as String?
      val detail = __pigeon_list[7] as String?
      return PlaybackDiagnosticMessage(sequence, level, phase, reason, selectedParticipantId, selectedGeneration, engineEpoch, detail)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      sequence,
      level,
      phase,
      reason,
      selectedParticipantId,
      selectedGeneration,
      engineEpoch,
      detail,
    )
  }
}

/** The codec of the playback-session API: one type byte for each message class, from 128. */
object PlaybackSessionCodec : StandardMessageCodec() {
  /**
   * The type byte picks the class's list decoder, and unknown bytes fall back to the standard
   * codec; byte 132 is read with PlaybackCommandAckMessage's decode, not fromList.
   */
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    val fromList: (List<Any?>) -> Any = when (type) {
      128.toByte() -> InitializeResponse.Companion::fromList
      129.toByte() -> PlaybackParticipantDescriptorMessage.Companion::fromList
      130.toByte() -> PlaybackParticipantStateMessage.Companion::fromList
      131.toByte() -> CommandResult.Companion::fromList
      132.toByte() -> PlaybackCommandAckMessage.Companion::decode
      133.toByte() -> PlaybackSessionSnapshotMessage.Companion::fromList
      134.toByte() -> PlaybackCoordinatorCommandMessage.Companion::fromList
      135.toByte() -> PlaybackDiagnosticMessage.Companion::fromList
      else -> return super.readValueOfType(type, buffer)
    }
    // A payload that is not a list decodes to null instead of throwing.
    return (readValue(buffer) as? List<Any?>)?.let(fromList)
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
    // This pairs each class with the byte that readValueOfType maps back to it; the two tables
    // must stay in step, or a value decodes as a different class.
    val (type, list) = when (value) {
      is InitializeResponse -> 128 to value.toList()
      is PlaybackParticipantDescriptorMessage -> 129 to value.toList()
      is PlaybackParticipantStateMessage -> 130 to value.toList()
      is CommandResult -> 131 to value.toList()
      is PlaybackCommandAckMessage -> 132 to value.toList()
      is PlaybackSessionSnapshotMessage -> 133 to value.toList()
      is PlaybackCoordinatorCommandMessage -> 134 to value.toList()
      is PlaybackDiagnosticMessage -> 135 to value.toList()
      else -> return super.writeValue(stream, value)
    }
    // The tag is written first, then the field list through the full writeValue, which is the
    // order readValueOfType reads.
    stream.write(type)
    writeValue(stream, list)
  }
}

/** Calls from Dart's playback participants to the native coordinator. */
interface HostPlaybackSessionApi {
  fun initialize(): InitializeResponse
  fun registerParticipant(descriptor: PlaybackParticipantDescriptorMessage)
  fun reportParticipantState(state: PlaybackParticipantStateMessage)
  fun requestActivation(state: PlaybackParticipantStateMessage): CommandResult
  fun unregisterParticipant(participantId: String, generation: Long, engineEpoch: String)
  fun reportUserStopped(participantId: String, generation: Long, engineEpoch: String)
  fun reportRemoteUserPaused(participantId: String, generation: Long, engineEpoch: String)
  fun acknowledgeCommand(ack: PlaybackCommandAckMessage)
  /**
   * cursor must not be null, because the handler applies !! to it.
   */
  fun synchronize(cursor: Long): PlaybackSessionSnapshotMessage

  companion object {
    /** Sets up `api` to handle the messages through `binaryMessenger`; null removes it. */
    fun setUp(binaryMessenger: BinaryMessenger, api: HostPlaybackSessionApi?, messageChannelSuffix: String = "") {
      // Each entry casts the decoded arguments by position and runs the call inside runCatching,
      // so any exception, including a bad cast or a null generation hitting !!, reaches done as a
      // failed Result and does not escape the handler.
      PigeonResultWrapper.setUpHostApi(
        binaryMessenger, "dev.flutter.pigeon.playbacksession.HostPlaybackSessionApi", messageChannelSuffix, PlaybackSessionCodec, api,
        mapOf(
          "initialize" to { a, _, done -> done(runCatching { a.initialize() }) },
          "registerParticipant" to { a, args, done -> done(runCatching { a.registerParticipant(args[0] as PlaybackParticipantDescriptorMessage) }) },
          "reportParticipantState" to { a, args, done -> done(runCatching { a.reportParticipantState(args[0] as PlaybackParticipantStateMessage) }) },
          "requestActivation" to { a, args, done -> done(runCatching { a.requestActivation(args[0] as PlaybackParticipantStateMessage) }) },
          "unregisterParticipant" to { a, args, done -> done(runCatching { a.unregisterParticipant(args[0] as String, args[1].toLongOrNull()!!, args[2] as String) }) },
          "reportUserStopped" to { a, args, done -> done(runCatching { a.reportUserStopped(args[0] as String, args[1].toLongOrNull()!!, args[2] as String) }) },
          "reportRemoteUserPaused" to { a, args, done -> done(runCatching { a.reportRemoteUserPaused(args[0] as String, args[1].toLongOrNull()!!, args[2] as String) }) },
          "acknowledgeCommand" to { a, args, done -> done(runCatching { a.acknowledgeCommand(args[0] as PlaybackCommandAckMessage) }) },
          "synchronize" to { a, args, done -> done(runCatching { a.synchronize(args[0].toLongOrNull()!!) }) },
        )
      )
    }
  }
}

/** Commands, snapshots and diagnostics sent from the coordinator to Dart. */
class PlaybackFlutterApi(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  /**
   * The three report methods differ only in the method name that send puts into the channel name.
   */
  fun reportCommand(commandArg: PlaybackCoordinatorCommandMessage, callback: (Result<Unit>) -> Unit) = send("reportCommand", commandArg, callback)

  fun reportSnapshot(snapshotArg: PlaybackSessionSnapshotMessage, callback: (Result<Unit>) -> Unit) = send("reportSnapshot", snapshotArg, callback)

  fun reportDiagnostic(diagnosticArg: PlaybackDiagnosticMessage, callback: (Result<Unit>) -> Unit) = send("reportDiagnostic", diagnosticArg, callback)

  private fun send(method: String, arg: Any, callback: (Result<Unit>) -> Unit) {
    // With the suffix "x", the channel is ...PlaybackFlutterApi.reportCommand.x; with no suffix,
    // no trailing dot is added.
    val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
    val channelName = "dev.flutter.pigeon.playbacksession.PlaybackFlutterApi.$method$separatedMessageChannelSuffix"
    // A new channel is made for each send, the argument is wrapped in a one-item list, and the
    // reply comes back asynchronously.
    BasicMessageChannel<Any?>(binaryMessenger, channelName, PlaybackSessionCodec).send(listOf(arg)) {
      // A reply list with more than one item is an error [code, message, details]; a reply list
      // with one item or none is success; a null reply or any non-list is a connection error.
      if (it is List<*>) {
        if (it.size > 1) {
          // An error reply must have three items, and its third item must be a String or null.
          callback(Result.failure(FlutterError(it[0] as String, it[1] as String, it[2] as String?)))
        } else {
          callback(Result.success(Unit))
        }
      } else {
        callback(Result.failure(PigeonErrors.connectionError(channelName)))
      }
    }
  }
}
