/*
 * Bridges Flutter's HostPlaybackSessionApi calls to the shared PlaybackCoordinator and sends the
 * coordinator's output back to Dart. Incoming calls check required fields, turning gaps into an
 * "invalid_arguments" FlutterError, then forward to the coordinator. Outgoing commands, snapshots
 * and shadow decisions arrive through callbacks installed in setUp, become messages and are posted
 * to the main looper for PlaybackFlutterApi. setUp must run before any API call, or
 * requireCoordinator throws "coordinator_unavailable". teardown clears the callbacks only while
 * this channel is still the registered instance.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lorviro.playbacksession.PlaybackCoordinator
import io.flutter.plugin.common.BinaryMessenger

class PlaybackCoordinatorChannel : HostPlaybackSessionApi {

    /**
     * These three are set by setUp and nulled by teardown; while they are null, calls fail in
     * requireCoordinator and posts are skipped.
     */
    private var coordinator: PlaybackCoordinator? = null
    private var flutterApi: PlaybackFlutterApi? = null
    private var handler: Handler? = null

    /**
     * Returns fixed capability flags without asking the coordinator.
     */
    override fun initialize(): InitializeResponse {
        return InitializeResponse(
            nativeOwnershipMode = "coordinated",
            coordinatorAvailable = true,
            supportsResolvedPath = true,
            supportsDeterministicSessionId = true,
            supportsPlaybackDiagnostics = true,
            supportsMediaContextReplay = true,
            supportsCoordinatorReset = true
        )
    }

    /**
     * Here only participantId and generation are required and engineEpoch may stay null; missing
     * flags become false and the protocol version becomes 0.
     */
    override fun registerParticipant(descriptor: PlaybackParticipantDescriptorMessage) {
        val c = requireCoordinator()
        c.submitDescriptor(
            PlaybackParticipantDescriptor(
                participantId = requireField(descriptor.participantId, "participantId"),
                generation = requireField(descriptor.generation, "generation"),
                engineEpoch = descriptor.engineEpoch,
                shadowMode = descriptor.shadowMode ?: false,
                supportsBackgroundPlayback = descriptor.supportsBackgroundPlayback ?: false,
                supportsForegroundRecovery = descriptor.supportsForegroundRecovery ?: false,
                foregroundRecoveryProtocolVersion = descriptor.foregroundRecoveryProtocolVersion ?: 0L,
            ),
        )
    }

    override fun reportParticipantState(state: PlaybackParticipantStateMessage) {
        requireCoordinator().submitParticipantState(state.toRequest())
    }

    /**
     * Maps the ownership outcome to a wire status. On a grant, the generation comes from the
     * coordinator state read after the grant. When preempting, it echoes the request's generation.
     * A stale generation carries none.
     */
    override fun requestActivation(state: PlaybackParticipantStateMessage): CommandResult {
        val c = requireCoordinator()
        val req = state.toRequest()
        // Missing fields and a missing coordinator throw before this try, so they reach Flutter
        // unchanged rather than as a status.
        return try {
            when (c.requestOwnership(req)) {
                OwnershipRequestResult.GRANTED_IMMEDIATELY -> {
                    val snapshot = c.state
                    CommandResult(
                        status = "granted",
                        engineEpoch = req.engineEpoch,
                        authoritativeGeneration = snapshot.ownerGeneration,
                    )
                }
                OwnershipRequestResult.PREEMPTING_PREVIOUS_OWNER -> {
                    CommandResult(
                        status = "preemptingPreviousOwner",
                        authoritativeGeneration = req.generation,
                    )
                }
                OwnershipRequestResult.STALE_GENERATION -> {
                    CommandResult(status = "staleGeneration")
                }
            }
        } catch (err: PluginException) {
            if (err.errorCode == "audio_focus_denied") {
                CommandResult(status = "rejected")
            } else if (err.errorCode == "stale_generation") {
                CommandResult(status = "staleGeneration")
            } else {
                throw FlutterError(err.errorCode, err.message, null)
            }
        }
    }

    override fun unregisterParticipant(participantId: String, generation: Long, engineEpoch: String) {
        // The empty-id check runs before the coordinator lookup, so a call with an empty id
        // reports "invalid_arguments" even when no coordinator is set.
        if (participantId.isEmpty()) throw invalidArgumentsError("participantId is required")
        val c = requireCoordinator()
        c.releaseParticipant(participantId, generation, engineEpoch)
    }

    override fun reportUserStopped(participantId: String, generation: Long, engineEpoch: String) {
        if (participantId.isEmpty()) throw invalidArgumentsError("participantId is required")
        val c = requireCoordinator()
        // stopParticipant ends the participant's playback: it no longer wants to play and loses
        // the ownership.
        c.stopParticipant(participantId, generation, engineEpoch)
    }

    override fun reportRemoteUserPaused(participantId: String, generation: Long, engineEpoch: String) {
        if (participantId.isEmpty()) throw invalidArgumentsError("participantId is required")
        val c = requireCoordinator()
        // A remote pause calls suspendParticipant, not the stopParticipant used for a user stop.
        c.suspendParticipant(participantId, generation, engineEpoch)
    }

    override fun acknowledgeCommand(ack: PlaybackCommandAckMessage) {
        // eventSequence is checked before the coordinator lookup; commandId is checked only while
        // the arguments are built.
        val sequence = requireField(ack.eventSequence, "eventSequence")
        val accepted = ack.accepted ?: false
        val c = requireCoordinator()
        c.acknowledgeCommand(
            commandId = requireField(ack.commandId, "commandId"),
            eventSequence = sequence,
            engineEpoch = ack.engineEpoch,
            accepted = accepted,
            isPlaying = ack.isPlaying ?: false,
            errorCode = ack.errorCode,
        )
        // A rejected or unflagged acknowledgement is forwarded and also reported as an error
        // diagnostic; its detail is the errorCode, or "command_rejected" when that is null.
        if (!accepted) {
            reportRecoveryFailure(
                sequence = sequence,
                level = "error",
                phase = "recoveryFailure",
                reason = "commandAcknowledgementRejected",
                detail = ack.errorCode ?: "command_rejected",
            )
        }
    }

    override fun synchronize(cursor: Long): PlaybackSessionSnapshotMessage {
        val c = requireCoordinator()
        val state = c.state
        val commands = c.commandsAfter(cursor)
        if (commands.isNotEmpty()) {
            // Commands after the cursor are posted to the main thread as one batch. Each
            // sendCommand posts again, so delivery happens on a later pass. When handler is null,
            // nothing is re-sent, but the snapshot is still returned.
            handler?.post {
                for (command in commands) {
                    sendCommand(command)
                }
            }
        }
        // Resume just before the earliest re-sent command, or at the latest sequence when none is pending.
        val minCommandSeq = commands.minOfOrNull { it.sequence }
        // With pending sequences 7 and 9 the replay base is 6; with none it is the state's
        // latestEventSequence.
        return state.toSnapshot(resumeFrom = minCommandSeq?.minus(1) ?: state.latestEventSequence)
    }

    fun setUp(context: Context, binaryMessenger: BinaryMessenger) {
        // The coordinator comes from SessionHolder using the application context, not the given
        // context.
        val session = SessionHolder.getSession(context.applicationContext)
        coordinator = session
        flutterApi = PlaybackFlutterApi(binaryMessenger)
        handler = Handler(Looper.getMainLooper())
        HostPlaybackSessionApi.setUp(binaryMessenger, this)
        // The lock guards instance and the three callbacks together. A later setUp from another
        // channel replaces them, so an older channel's teardown leaves them alone.
        synchronized(lock) {
            instance = this
            // Each callback casts its argument, so a value of another type throws
            // ClassCastException.
            session.acceptedCallback = { sendCommand(it as PlaybackCommand) }
            session.snapshotListener = { sendSnapshot(it as PlaybackSessionSnapshot) }
            session.shadowCallback = { sendShadowDiagnostic(it as PlaybackCommand) }
        }
    }

    fun teardown(binaryMessenger: BinaryMessenger) {
        HostPlaybackSessionApi.setUp(binaryMessenger, null)
        synchronized(lock) {
            if (instance === this) {
                coordinator?.acceptedCallback = null
                coordinator?.snapshotListener = null
                coordinator?.shadowCallback = null
                instance = null
            }
        }
        // Fields are cleared even when this channel no longer owns the callbacks. Posts already
        // queued read flutterApi when they run, so they become no-ops.
        coordinator = null
        flutterApi = null
        handler = null
    }

    private fun sendCommand(command: PlaybackCommand) {
        // The command's ticket goes only into the slot that matches its kind.
        val event = PlaybackCoordinatorCommandMessage(
            commandId = command.commandId,
            eventSequence = command.sequence,
            type = command.kind.wireName,
            reason = command.reason,
            participantId = command.participantId,
            generation = command.generation,
            engineEpoch = command.engineEpoch,
            resumeTicketId = if (command.ticketKind != RecoveryTicketKind.ROUTE_TRANSITION) command.ticketId else null,
            routeTransitionTicketId = if (command.ticketKind == RecoveryTicketKind.ROUTE_TRANSITION) command.ticketId else null,
        )
        // The message is built on the calling thread, and only delivery moves to the main looper;
        // the empty reply callback ignores the result.
        handler?.post {
            flutterApi?.reportCommand(event) {}
        }
    }

    private fun sendSnapshot(snapshot: PlaybackSessionSnapshot) {
        val s = snapshot.toSnapshot()
        handler?.post {
            flutterApi?.reportSnapshot(s) {}
        }
    }

    private fun sendShadowDiagnostic(command: PlaybackCommand) {
        // Shadow decisions go out as info diagnostics whose detail is the command kind's wire name
        // and its media context id, joined by a colon.
        val msg = PlaybackDiagnosticMessage(
            sequence = command.sequence,
            level = "info",
            phase = "shadowDecision",
            reason = "shadowCoordinatorCommand",
            selectedParticipantId = command.participantId,
            selectedGeneration = command.generation,
            engineEpoch = command.engineEpoch,
            detail = "${command.kind.wireName}:${command.mediaContextId}",
        )
        handler?.post {
            flutterApi?.reportDiagnostic(msg) {}
        }
    }

    private fun reportRecoveryFailure(
        sequence: Long,
        level: String,
        phase: String,
        reason: String,
        detail: String,
    ) {
        val msg = PlaybackDiagnosticMessage(
            sequence = sequence,
            level = level,
            phase = phase,
            reason = reason,
            detail = detail,
        )
        handler?.post {
            flutterApi?.reportDiagnostic(msg) {}
        }
    }

    /**
     * Unlike registerParticipant, this requires engineEpoch. Missing flags become false.
     */
    private fun PlaybackParticipantStateMessage.toRequest() = PlaybackParticipantState(
        participantId = requireField(participantId, "participantId"),
        generation = requireField(generation, "generation"),
        engineEpoch = requireField(engineEpoch, "engineEpoch"),
        isPlaying = isPlaying ?: false,
        userWantsPlayback = userWantsPlayback ?: false,
        mediaContextId = mediaContextId,
    )

    /**
     * resumeFrom defaults to null, so snapshots pushed through sendSnapshot carry no
     * replayBaseSequence; only synchronize sets one.
     */
    private fun PlaybackSessionSnapshot.toSnapshot(
        resumeFrom: Long? = null,
    ) = PlaybackSessionSnapshotMessage(
        latestEventSequence = latestEventSequence,
        replayBaseSequence = resumeFrom,
        ownerParticipantId = ownerParticipantId,
        ownerGeneration = ownerGeneration,
        activeLeaseId = activeLeaseId,
        pendingResumeTicketId = pendingResumeTicketId,
        pendingRouteTransitionTicketId = pendingRouteTransitionTicketId,
    )

    /**
     * Only null is rejected here; empty strings pass.
     */
    private fun <T : Any> requireField(value: T?, name: String): T =
        value ?: throw invalidArgumentsError("$name is required")

    private fun invalidArgumentsError(message: String): FlutterError =
        FlutterError("invalid_arguments", message, null)

    private fun requireCoordinator(): PlaybackCoordinator =
        coordinator ?: throw FlutterError(
            "coordinator_unavailable",
            "playback session coordinator is unavailable",
            null,
        )

    companion object {
        private val lock = Any()
        // Records which channel last installed the coordinator callbacks; teardown compares
        // against it by identity.
        private var instance: PlaybackCoordinatorChannel? = null
    }
}
