/*
 * Tracks which registered playback participant owns output and issues PAUSE, RESUME and FEEDBACK
 * commands so that a paused owner can be resumed after a system interruption or an output-route
 * change, and so that one participant can preempt another. Each participant incarnation is
 * identified by generation and engine epoch. The owner is identified by id, generation, an owner
 * epoch and a lease id, and every ticket copies these when it is created. A ticket issues a PAUSE
 * through appendCommand and waits for completeCommand to acknowledge it. It then fires a callback,
 * and once the caller reports back, the ticket ends in a RESUME, a FEEDBACK or nothing. Listeners
 * and callbacks fired from the synchronized paths run while the lock is held.
 */
package com.lorviro.playbacksession

import java.util.UUID
import unnamed.AudioFocusState
import unnamed.ForegroundRecoveryAction
import unnamed.OutputPrivacy
import unnamed.OwnershipRequestResult
import unnamed.PlaybackCommand
import unnamed.PlaybackCommandKind
import unnamed.PlaybackParticipantDescriptor
import unnamed.PlaybackParticipantState
import unnamed.PlaybackSessionSnapshot
import unnamed.RecoveryTicketKind

/**
 * The synchronized entry points share one lock. activateParticipant, clearActiveParticipant,
 * appendCommand, the tryActivate methods and the ticket checks take no lock themselves, and every
 * call to them inside this class is made with the lock held.
 */
internal class ForegroundRecoveryCoordinator {
    private val lock = Any()
    /**
     * Keyed by participant id. Registering the same id again replaces its entry, so at most one
     * incarnation per id is known.
     */
    private val participants = linkedMapOf<String, Participant>()
    /**
     * The owner's id and generation are set together and cleared together; with no owner, both are
     * null.
     */
    private var activeParticipantId: String? = null
    private var activeGeneration: Long? = null
    /**
     * Incremented on every ownership change and on clearActiveParticipant. Tickets and in-flight
     * resumes store the value they were created under, so a ticket created at epoch 4 stops
     * matching once the owner is cleared and the epoch becomes 5.
     */
    private var ownerEpoch = 0L
    /**
     * A fresh random id for each new ownership. Null means there is no lease, which
     * isTicketCurrent, markParticipantInactive and confirmActiveParticipant treat as not owning.
     */
    private var activeLeaseId: String? = null
    /**
     * Starts at 0, so the first command gets sequence 1. snapshot reports it and commandsAfter
     * uses it as a replay cursor.
     */
    private var commandSequence = 0L

    /**
     * New tickets copy this flag into didEnterBackgroundAfterCreation, and isTicketEligible
     * requires it to be false.
     */
    private var suspended = false
    /**
     * The interruption ticket. While it is non-null, route tickets can neither activate nor
     * resume, and prepareRouteTicket and promoteRouteTicket do nothing.
     */
    private var foregroundTicket: Ticket? = null
    /**
     * Counts nested beginInterruption calls. Only the 0 to 1 step creates a ticket, and only the 1
     * to 0 step in endInterruption acts.
     */
    private var interruptionDepth = 0
    private var routeTicket: Ticket? = null
    /**
     * Set when an interruption begins while a route ticket exists. It blocks route activation and
     * resume until endInterruption resolves it.
     */
    private var routeTransitionPending = false
    /**
     * A route ticket created before any disconnect and without issuing a command. It is either
     * promoted into routeTicket or discarded.
     */
    private var preparedRouteTicket: Ticket? = null
    /**
     * The participant waiting to become owner once the current owner has paused. A later
     * requestOwnership replaces it.
     */
    private var pendingPreemption: PendingActivation? = null
    /**
     * Set when preemptionListener fires, so the listener fires at most once per pending request
     * and completeOwnerPreemption acts only after it has fired.
     */
    private var preemptionInFlight = false

    /**
     * Outstanding commands by id. Once an entry is removed, completeCommand and dropCommand return
     * false for that id and commandsAfter no longer replays it.
     */
    private val commands = linkedMapOf<String, PlaybackCommand>()
    /**
     * Commands in issue order, which is ascending sequence order. The list is trimmed in
     * appendCommand.
     */
    private val commandHistory = mutableListOf<PlaybackCommand>()
    /**
     * RESUME commands not yet completed or dropped, each stored with the owner epoch it was issued
     * under.
     */
    private val inFlightResumes = linkedMapOf<String, InFlightResume>()

    // Pause commands issued while a resume for the same owner was still in flight.
    private val supersededCommandIds = linkedSetOf<String>()

    // Tickets whose outcome must be reported back as feedback once the command settles.
    private val pendingTickets = linkedMapOf<String, Ticket>()

    /**
     * Receives each command as soon as it is appended.
     */
    private var commandListener: ((PlaybackCommand) -> Unit)? = null
    /**
     * Fired by tryActivateForegroundTicket once per ticket, after an interruption that asked to
     * resume has ended and its pause was acknowledged.
     */
    private var foregroundCallback: (() -> Unit)? = null
    /**
     * Fired by tryActivatePreparedTicket. The answer comes back through promotePreparedTicket.
     */
    private var mediaActivationCallback: (() -> Unit)? = null
    /**
     * Fired by tryActivateRouteTicket. The answer comes back through acknowledgeRouteTicket.
     */
    private var routeActivationCallback: (() -> Unit)? = null
    /**
     * Fired when the preemption PAUSE succeeds. completeOwnerPreemption then finishes the
     * handover.
     */
    private var preemptionListener: ((PendingActivation) -> Unit)? = null

    companion object {
        /**
         * Trimming removes only entries no longer in commands, so the history can stay above 256
         * while more than that many commands are still outstanding.
         */
        private const val MAX_COMMAND_HISTORY = 256
    }

    /**
     * generation and engineEpoch identify the incarnation and never change. The three vars hold
     * the latest reported or assumed playback state.
     */
    data class Participant(
        val id: String,
        val generation: Long,
        val engineEpoch: String?,
        val supportsForegroundRecovery: Boolean,
        val foregroundRecoveryProtocolVersion: Long,
        val supportsBackgroundPlayback: Boolean,
        var isPlaying: Boolean,
        var userWantsPlayback: Boolean,
        var mediaContextId: String?,
    )

    /**
     * supersededByInterruption is set when an interruption began before this RESUME completed.
     * completeCommand then ignores the isPlaying it reports.
     */
    data class InFlightResume(
        val commandId: String,
        val participantId: String,
        val generation: Long,
        val ownerEpoch: Long,
        var supersededByInterruption: Boolean = false,
    )

    data class PendingActivation(
        val participantId: String,
        val generation: Long,
        val mediaContextId: String?,
    )

    /**
     * Stores the owner identity at creation. The boolean flags record progress steps that the
     * tryActivate and resume methods check before moving on.
     */
    data class Ticket(
        val id: String,
        val kind: RecoveryTicketKind,
        val participantId: String,
        val generation: Long,
        val ownerEpoch: Long,
        val mediaContextId: String?,
        val interruptionOutput: PlaybackOutputSnapshot = PlaybackOutputSnapshot.empty(),
        var pauseAcknowledged: Boolean = false,
        var waitingForeground: Boolean = false,
        var didEnterBackgroundAfterCreation: Boolean = false,
        var outputBecameStable: Boolean = false,
        var routeActivationSucceeded: Boolean = false,
        var interruptionEnded: Boolean = false,
        var interruptionShouldResume: Boolean = false,
        var interruptionResumeEvaluationRequested: Boolean = false,
        var foregroundRecoveryEvaluationRequested: Boolean = false,
        var routeRecoveryEvaluationRequested: Boolean = false,
    )

    fun isInterruptionActive(): Boolean = synchronized(lock) { interruptionDepth > 0 }

    /**
     * True only after evaluateForegroundRecovery has passed eligibility and before the ticket is
     * revoked, consumed by a granted focus result or cancelled.
     */
    fun hasPendingForegroundRequest(): Boolean = synchronized(lock) {
        foregroundTicket?.foregroundRecoveryEvaluationRequested == true
    }

    fun registerParticipant(descriptor: PlaybackParticipantDescriptor) {
        synchronized(lock) {
            // A registration with the same generation and engine epoch skips this block. Its
            // commands and tickets survive, but the replacement entry at the end still resets its
            // playback state.
            participants[descriptor.participantId]?.let { existing ->
                if (existing.generation != descriptor.generation || existing.engineEpoch != descriptor.engineEpoch) {
                    clearParticipantState(descriptor.participantId)
                    // When only the generation changed under the same engine epoch, REBUILD
                    // commands are kept so that completeCommand can still accept them through its
                    // generation-mismatch branch.
                    val sameEngine = existing.engineEpoch == descriptor.engineEpoch
                    // Runs before the removal below, because it has to see the preemption PAUSE
                    // that is about to be deleted.
                    endPreemptionPausedBy(descriptor.participantId)
                    commands.entries.removeAll {
                        it.value.participantId == descriptor.participantId &&
                            (!sameEngine || it.value.kind != PlaybackCommandKind.REBUILD)
                    }
                    pruneOrphanedEntries()
                    // Compared against the old generation, so ownership held by the replaced
                    // incarnation is released.
                    if (activeParticipantId == descriptor.participantId && activeGeneration == existing.generation) {
                        clearActiveParticipant()
                    }
                    if (pendingPreemption?.participantId == descriptor.participantId) {
                        pendingPreemption = null
                        preemptionInFlight = false
                    }
                }
            }
            // The new entry always starts not playing, not wanting playback and with no media
            // context.
            participants[descriptor.participantId] = Participant(
                descriptor.participantId,
                descriptor.generation,
                descriptor.engineEpoch,
                descriptor.supportsForegroundRecovery,
                descriptor.foregroundRecoveryProtocolVersion,
                descriptor.supportsBackgroundPlayback,
                false,
                false,
                null
            )
        }
    }

    /**
     * Ownership itself is left in place. The result reports whether this incarnation still owns
     * with a lease.
     */
    fun markParticipantInactive(participantId: String, generation: Long, engineEpoch: String?): Boolean =
        synchronized(lock) {
            val participant = participants[participantId]
            if (
                participant == null ||
                participant.generation != generation ||
                participant.engineEpoch != engineEpoch
            ) {
                return@synchronized false
            }
            participant.isPlaying = false
            participant.userWantsPlayback = false
            clearParticipantState(participantId)
            activeParticipantId == participantId &&
                activeGeneration == generation &&
                activeLeaseId != null
        }

    /**
     * Returns true only when the report released ownership. A stale or unknown incarnation returns
     * false and changes nothing.
     */
    fun applyParticipantState(state: PlaybackParticipantState): Boolean = synchronized(lock) {
        val participant = participants[state.participantId] ?: return@synchronized false
        if (participant.generation != state.generation || participant.engineEpoch != state.engineEpoch) {
            return@synchronized false
        }
        // A context counts as replaced only when both ids are non-null and differ. A report with a
        // null context keeps the stored one.
        val replaceContext = participant.mediaContextId != null &&
            state.mediaContextId != null &&
            participant.mediaContextId != state.mediaContextId
        if (replaceContext) {
            clearParticipantState(state.participantId)
            // Drops every command of this generation, including FEEDBACK and REBUILD.
            commands.entries.removeAll {
                it.value.participantId == state.participantId &&
                    it.value.generation == state.generation
            }
            pruneOrphanedEntries()
        }
        participant.isPlaying = state.isPlaying
        participant.userWantsPlayback = state.userWantsPlayback
        participant.mediaContextId = state.mediaContextId ?: participant.mediaContextId
        // For example, the owner reporting isPlaying=false and userWantsPlayback=false loses
        // ownership here.
        if (
            !state.isPlaying &&
            !state.userWantsPlayback &&
            activeParticipantId == state.participantId &&
            activeGeneration == state.generation
        ) {
            clearParticipantState(state.participantId)
            clearActiveParticipant()
            return@synchronized true
        }
        // For a prepared ticket of the current owner, the pause counts as acknowledged only while
        // the participant is stopped but still wants playback. isPlaying=false with
        // userWantsPlayback=true gives true; a later report with isPlaying=true resets it to
        // false.
        preparedRouteTicket
            ?.takeIf {
                it.participantId == state.participantId &&
                    it.generation == state.generation &&
                    it.ownerEpoch == ownerEpoch
            }
            ?.let {
                it.pauseAcknowledged = !state.isPlaying && state.userWantsPlayback
                tryActivatePreparedTicket()
            }
        false
    }

    /**
     * Ignored unless generation and engine epoch both match.
     */
    fun removeParticipant(participantId: String, generation: Long, engineEpoch: String?): Unit = synchronized(lock) {
        val participant = participants[participantId] ?: return
        if (participant.generation != generation || participant.engineEpoch != engineEpoch) {
            return
        }
        participants.remove(participantId)
        clearParticipantState(participantId)
        endPreemptionPausedBy(participantId)
        // Unlike registerParticipant, this removes every command of the participant, REBUILD
        // included.
        commands.entries.removeAll { it.value.participantId == participantId }
        if (activeParticipantId == participantId && activeGeneration == generation) {
            clearActiveParticipant()
        }
        // Clears a pending preemption only when this exact incarnation requested it.
        pendingPreemption
            ?.takeIf { it.participantId == participantId && it.generation == generation }
            ?.let {
                pendingPreemption = null
                preemptionInFlight = false
            }
    }

    // Removing a participant's preemption PAUSE cancels the pending preemption, as dropCommand does.
    private fun endPreemptionPausedBy(participantId: String) {
        if (commands.values.any { it.participantId == participantId && it.kind == PlaybackCommandKind.PAUSE && it.ticketKind == RecoveryTicketKind.OWNER_PREEMPTION }) {
            pendingPreemption = null
            preemptionInFlight = false
        }
    }

    /**
     * STALE_GENERATION for an unknown or mismatched incarnation. GRANTED_IMMEDIATELY when the
     * requester already owns or nobody owns while playing. PREEMPTING_PREVIOUS_OWNER otherwise. An
     * immediate grant changes no owner fields; those are set by activateParticipant.
     */
    fun requestOwnership(
        participantId: String,
        generation: Long,
        engineEpoch: String?,
        mediaContextId: String?,
    ): OwnershipRequestResult = synchronized(lock) {
        val participant = participants[participantId]
            ?: return@synchronized OwnershipRequestResult.STALE_GENERATION
        if (participant.generation != generation || participant.engineEpoch != engineEpoch) {
            return@synchronized OwnershipRequestResult.STALE_GENERATION
        }
        // The requester's own tickets and commands are cleared first, whichever outcome follows.
        clearParticipantState(participantId)
        if (activeParticipantId == participantId && activeGeneration == generation) {
            // The owner asking again with a different media context loses its commands for this
            // generation, but keeps its epoch and lease.
            if (hasDifferentMediaContext(participantId, generation, mediaContextId)) {
                commands.entries.removeAll {
                    it.value.participantId == participantId && it.value.generation == generation
                }
            }
            return@synchronized OwnershipRequestResult.GRANTED_IMMEDIATELY
        }
        // While a preemption is in progress, the newest requester replaces the waiting one. No
        // second PAUSE is issued and preemptionInFlight is left as it is.
        if (pendingPreemption != null) {
            pendingPreemption = PendingActivation(participantId, generation, mediaContextId)
            return@synchronized OwnershipRequestResult.PREEMPTING_PREVIOUS_OWNER
        }
        val current = findRecoverableParticipant()
        if (current == null) {
            OwnershipRequestResult.GRANTED_IMMEDIATELY
        } else {
            pendingPreemption = PendingActivation(participantId, generation, mediaContextId)
            preemptionInFlight = false
            // appendCommand addresses the PAUSE to activeParticipantId, which here is the owner
            // being preempted.
            val ticket = createTicket(RecoveryTicketKind.OWNER_PREEMPTION, current)
            appendCommand(PlaybackCommandKind.PAUSE, "ownerPreempted", ticket)
            OwnershipRequestResult.PREEMPTING_PREVIOUS_OWNER
        }
    }

    /**
     * Does nothing until the preemption PAUSE has succeeded and the listener has fired.
     */
    fun completeOwnerPreemption(succeeded: Boolean): Unit = synchronized(lock) {
        if (!preemptionInFlight) {
            return
        }
        val pending = pendingPreemption ?: return
        pendingPreemption = null
        preemptionInFlight = false
        val participant = participants[pending.participantId] ?: return
        // On failure, or if the requester re-registered meanwhile, the pending request is
        // discarded and the old owner keeps ownership.
        if (!succeeded || participant.generation != pending.generation) {
            return
        }
        // The new epoch and lease invalidate every ticket of the previous owner. interruptionDepth
        // is not reset here.
        ownerEpoch += 1
        activeLeaseId = generateId()
        foregroundTicket = null
        routeTicket = null
        routeTransitionPending = false
        // The new owner is recorded as paused but wanting playback. The ticketless RESUME below
        // goes to it because activeParticipantId was set just before.
        participant.isPlaying = false
        participant.userWantsPlayback = true
        participant.mediaContextId = pending.mediaContextId
        activeParticipantId = pending.participantId
        activeGeneration = pending.generation
        appendCommand(PlaybackCommandKind.RESUME, "ownerPreempted", null)
    }

    /**
     * Returns false for an unknown or mismatched incarnation. tryActivateParticipant wraps this
     * call in the lock.
     */
    fun activateParticipant(
        participantId: String,
        generation: Long,
        engineEpoch: String?,
        mediaContextId: String?,
    ): Boolean {
        val participant = participants[participantId] ?: return false
        if (participant.generation != generation || participant.engineEpoch != engineEpoch) {
            return false
        }
        val sameActiveGeneration = activeParticipantId == participantId &&
            activeGeneration == generation &&
            activeLeaseId != null
        // Re-activating the current owner keeps its epoch, lease and tickets. Any other
        // activation starts a new epoch and drops tickets and interruption depth.
        if (!sameActiveGeneration) {
            ownerEpoch += 1
            activeLeaseId = generateId()
            foregroundTicket = null
            interruptionDepth = 0
            routeTicket = null
            routeTransitionPending = false
        }
        // The owner is always recorded as playing, with the given media context, even when that
        // context is null.
        participant.isPlaying = true
        participant.userWantsPlayback = true
        participant.mediaContextId = mediaContextId
        activeParticipantId = participantId
        activeGeneration = generation
        return true
    }

    /**
     * Raising the epoch makes every outstanding ticket fail isTicketCurrent and the owner check in
     * resumeTicket.
     */
    fun clearActiveParticipant() {
        activeParticipantId = null
        activeGeneration = null
        activeLeaseId = null
        ownerEpoch += 1
    }

    /**
     * Nested calls only deepen the count.
     */
    fun beginInterruption(currentOutput: PlaybackOutputSnapshot) = synchronized(lock) {
        if (interruptionDepth > 0) {
            interruptionDepth += 1
            return@synchronized
        }
        interruptionDepth = 1
        // While a route transition is in progress, no interruption ticket is created. The route
        // ticket is held back through routeTransitionPending instead.
        if (routeTicket != null) {
            routeTransitionPending = true
            return@synchronized
        }
        // A prepared route ticket does not survive an interruption.
        preparedRouteTicket = null
        // Without a resumable owner, the depth stays at 1 but no ticket exists.
        val participant = findResumableParticipant() ?: return@synchronized
        // RESUME commands for this owner and epoch that have not completed yet. They are marked
        // superseded so that their completion cannot set isPlaying, and their feedback tickets are
        // dropped.
        val races = inFlightResumes.values
            .filter {
                it.participantId == participant.id &&
                    it.generation == participant.generation &&
                    it.ownerEpoch == ownerEpoch
            }
        races.forEach {
            it.supersededByInterruption = true
            pendingTickets.remove(it.commandId)
        }
        // Stores the output in use at interruption time, for the privacy comparison in
        // evaluateForegroundRecovery.
        val ticket = createTicket(RecoveryTicketKind.INTERRUPTION, participant, currentOutput)
        foregroundTicket = ticket
        // When the PAUSE raced a resume, it is recorded so that isCommandSuperseded reports it.
        appendCommand(
            kind = PlaybackCommandKind.PAUSE,
            reason = "systemInterruption",
            ticket = ticket,
            markSuperseded = races.isNotEmpty(),
        )
    }

    /**
     * Only the outermost end acts. For example, begin, begin, end leaves the depth at 1 and
     * returns.
     */
    fun endInterruption(shouldResume: Boolean): Unit = synchronized(lock) {
        if (interruptionDepth <= 0) {
            return@synchronized
        }
        interruptionDepth -= 1
        if (interruptionDepth != 0) {
            return@synchronized
        }
        // The interruption outcome is recorded on the ticket, which advances once its pause is
        // also acknowledged, in whichever order the two arrive.
        val ticket = foregroundTicket
        if (ticket != null) {
            ticket.interruptionEnded = true
            ticket.interruptionShouldResume = shouldResume
            tryActivateForegroundTicket()
            return@synchronized
        }
        // Resetting both flags lets tryActivateRouteTicket fire routeActivationCallback again for
        // the held route ticket.
        if (shouldResume) {
            routeTransitionPending = false
            routeTicket?.let {
                it.routeActivationSucceeded = false
                it.routeRecoveryEvaluationRequested = false
                tryActivateRouteTicket()
                return@synchronized
            }
            preparedRouteTicket?.let {
                it.routeRecoveryEvaluationRequested = false
                tryActivatePreparedTicket()
            }
        } else {
            // An interruption that should not resume drops the route ticket but keeps any prepared
            // one.
            routeTicket = null
            routeTransitionPending = false
        }
    }

    fun setForegroundCallback(callback: (() -> Unit)?) {
        foregroundCallback = callback
    }

    fun setMediaActivationCallback(callback: (() -> Unit)?) {
        mediaActivationCallback = callback
    }

    fun setRouteActivationCallback(callback: (() -> Unit)?) {
        routeActivationCallback = callback
    }

    fun setPreemptionListener(listener: ((PendingActivation) -> Unit)?) {
        preemptionListener = listener
    }

    /**
     * Requires no interruption and no foreground, route or prepared ticket, and an owner that
     * wants playback. The ticket's pause is acknowledged later by applyParticipantState.
     */
    fun prepareRouteTicket(): Unit = synchronized(lock) {
        if (interruptionDepth != 0 || foregroundTicket != null) {
            return@synchronized
        }
        if (routeTicket != null || preparedRouteTicket != null) {
            return@synchronized
        }
        findPlayingParticipant()?.let {
            preparedRouteTicket = createTicket(RecoveryTicketKind.ROUTE_TRANSITION, it)
        }
    }

    /**
     * When a prepared ticket exists, only it is marked stable.
     */
    fun markOutputStable() = synchronized(lock) {
        preparedRouteTicket?.let {
            it.outputBecameStable = true
            tryActivatePreparedTicket()
            return@synchronized
        }
        routeTicket?.let {
            it.outputBecameStable = true
            tryActivateRouteTicket()
        }
    }

    /**
     * A prepared ticket with an acknowledged pause becomes the route ticket without a new command.
     * Otherwise a fresh ticket is made; an owner that is not playing counts as already paused, so
     * no PAUSE is issued.
     */
    fun promoteRouteTicket() = synchronized(lock) {
        if (interruptionDepth != 0 || foregroundTicket != null) {
            return@synchronized
        }
        if (routeTicket != null) {
            return@synchronized
        }
        val participant = findPlayingParticipant() ?: return@synchronized
        val prepared = preparedRouteTicket
        if (prepared?.pauseAcknowledged == true) {
            preparedRouteTicket = null
            routeTicket = prepared
            return@synchronized
        }
        preparedRouteTicket = null
        val ticket = createTicket(RecoveryTicketKind.ROUTE_TRANSITION, participant)
        ticket.pauseAcknowledged = !participant.isPlaying
        routeTicket = ticket
        if (participant.isPlaying) {
            appendCommand(PlaybackCommandKind.PAUSE, "outputDisconnected", ticket)
        }
    }

    /**
     * Ignored unless the output is stable and routeActivationCallback has already fired for this
     * ticket. On failure the ticket stays, with routeActivationSucceeded false.
     */
    fun acknowledgeRouteTicket(succeeded: Boolean): Unit = synchronized(lock) {
        val ticket = routeTicket ?: return
        if (!ticket.outputBecameStable || !ticket.routeRecoveryEvaluationRequested) {
            return
        }
        ticket.routeActivationSucceeded = succeeded
        tryResumeRouteTicket()
    }

    fun clearPreparedTicket() = synchronized(lock) {
        preparedRouteTicket = null
    }

    /**
     * Acts only after mediaActivationCallback fired. The prepared ticket is consumed either way,
     * and only success turns it into the route ticket, which tries to resume immediately.
     */
    fun promotePreparedTicket(activationSucceeded: Boolean): Unit = synchronized(lock) {
        val prepared = preparedRouteTicket ?: return
        if (
            !prepared.pauseAcknowledged ||
            !prepared.outputBecameStable ||
            !prepared.routeRecoveryEvaluationRequested
        ) {
            return
        }
        preparedRouteTicket = null
        if (!activationSucceeded) {
            return
        }
        prepared.routeActivationSucceeded = true
        routeTicket = prepared
        routeTransitionPending = false
        tryResumeRouteTicket()
    }

    fun clearRouteState() = synchronized(lock) {
        routeTicket = null
        routeTransitionPending = false
        preparedRouteTicket = null
    }

    fun setCommandListener(listener: ((PlaybackCommand) -> Unit)?) {
        commandListener = listener
    }

    /**
     * False for a stale incarnation, for a participant that is not the owner, or while the owner
     * still plays or wants playback. True means ownership was just cleared.
     */
    fun confirmActiveParticipant(
        participantId: String,
        generation: Long,
        engineEpoch: String?,
    ): Boolean = synchronized(lock) {
        val participant = participants[participantId]
        if (
            participant == null ||
            participant.generation != generation ||
            participant.engineEpoch != engineEpoch ||
            activeParticipantId != participantId
        ) {
            return@synchronized false
        }
        val current = activeGeneration == generation && activeLeaseId != null
        // Ownership is released only for the current generation with a lease, and only once the
        // participant neither plays nor wants playback.
        if (!current || participant.isPlaying || participant.userWantsPlayback) {
            return@synchronized false
        }
        clearActiveParticipant()
        true
    }

    /**
     * Returns outstanding commands whose sequence is above the cursor, in issue order. With cursor
     * 5, only commands 6 and later that are still in commands are returned.
     */
    fun commandsAfter(sequence: Long): List<PlaybackCommand> = synchronized(lock) {
        commandHistory.filter { it.sequence > sequence && commands.containsKey(it.commandId) }
    }

    /**
     * False for an unknown id, a mismatched sequence or a FEEDBACK command.
     */
    fun dropCommand(commandId: String, sequence: Long): Boolean = synchronized(lock) {
        val command = commands[commandId] ?: return@synchronized false
        if (command.sequence != sequence || command.kind == PlaybackCommandKind.FEEDBACK) return@synchronized false
        commands.remove(commandId)
        inFlightResumes.remove(commandId)
        supersededCommandIds.remove(commandId)
        // A RESUME carrying a feedback ticket produces timeout feedback and leaves the other
        // ticket state alone.
        val ticket = pendingTickets.remove(command.commandId)
        if (ticket != null) {
            appendCommand(PlaybackCommandKind.FEEDBACK, "foregroundRecoveryManualRequiredParticipantTimeout", ticket)
            return@synchronized true
        }

        // Dropping a command of the current interruption ticket ends that ticket and resets the
        // depth. The route branch below does the same for route tickets.
        if (command.ticketKind == RecoveryTicketKind.INTERRUPTION && foregroundTicket?.id == command.ticketId) {
            foregroundTicket = null
            interruptionDepth = 0
        }
        if (command.ticketKind == RecoveryTicketKind.ROUTE_TRANSITION && routeTicket?.id == command.ticketId) {
            routeTicket = null
            routeTransitionPending = false
        }
        // Dropping any preemption command cancels the pending handover.
        if (command.ticketKind == RecoveryTicketKind.OWNER_PREEMPTION) {
            pendingPreemption = null
            preemptionInFlight = false
        }
        true
    }

    /**
     * False for an unknown id, a mismatched sequence, an unknown participant or a mismatched
     * engine epoch. True means the command was consumed.
     */
    fun completeCommand(
        commandId: String,
        sequence: Long,
        engineEpoch: String?,
        succeeded: Boolean,
        isPlaying: Boolean,
        failureReason: String?,
    ): Boolean = synchronized(lock) {
        val command = commands[commandId] ?: return@synchronized false
        if (command.sequence != sequence) return@synchronized false
        val participant = participants[command.participantId] ?: return@synchronized false
        if (participant.engineEpoch != engineEpoch || command.engineEpoch != engineEpoch) {
            return@synchronized false
        }
        // A command for an earlier generation is accepted only as a REBUILD, and it is then just
        // removed.
        if (participant.generation != command.generation) {
            if (command.kind != PlaybackCommandKind.REBUILD || participant.engineEpoch != command.engineEpoch) {
                return@synchronized false
            }
            commands.remove(commandId)
            return@synchronized true
        }
        // A superseded RESUME is consumed without its result being applied.
        val superseded = inFlightResumes.remove(commandId)?.supersededByInterruption == true
        commands.remove(commandId)
        supersededCommandIds.remove(commandId)
        when (command.kind) {
            PlaybackCommandKind.FEEDBACK -> Unit
            else -> {
                if (succeeded && !superseded) participant.isPlaying = isPlaying
                // A RESUME with a feedback ticket ends in FEEDBACK. succeeded=true with
                // isPlaying=true reports an automatic resume; succeeded=true with isPlaying=false
                // falls back to manualRecoveryReason.
                if (command.kind == PlaybackCommandKind.RESUME) {
                    pendingTickets.remove(command.commandId)?.let { ticket ->
                        appendCommand(
                            kind = PlaybackCommandKind.FEEDBACK,
                            reason = if (succeeded && isPlaying) "foregroundRecoveryAutomaticallyResumed"
                            else manualRecoveryReason(failureReason),
                            ticket = ticket,
                        )
                        return@synchronized true
                    }
                }
                // A ticketless command, or one whose ticket is no longer current, needs nothing
                // further.
                val ticketId = command.ticketId ?: return@synchronized true
                when (command.ticketKind) {
                    RecoveryTicketKind.INTERRUPTION -> {
                        if (foregroundTicket?.id != ticketId) return@synchronized true
                        val ticket = foregroundTicket ?: return@synchronized true
                        when (command.kind) {
                            PlaybackCommandKind.PAUSE -> {
                                // A PAUSE that failed, or that left playback running, abandons the
                                // interruption ticket.
                                if (!succeeded || isPlaying) {
                                    foregroundTicket = null
                                    interruptionDepth = 0
                                    return@synchronized true
                                }
                                ticket.pauseAcknowledged = true
                                tryActivateForegroundTicket()
                            }
                            // A completed RESUME ends the ticket whatever its outcome.
                            PlaybackCommandKind.RESUME -> {
                                foregroundTicket = null
                                interruptionDepth = 0
                            }
                            else -> Unit
                        }
                    }
                    RecoveryTicketKind.ROUTE_TRANSITION -> {
                        if (routeTicket?.id != ticketId) return@synchronized true
                        // A successful PAUSE acknowledges the ticket. A RESUME of any outcome, or
                        // any failure, ends it.
                        if (command.kind == PlaybackCommandKind.PAUSE && succeeded) {
                            routeTicket?.pauseAcknowledged = true
                            tryActivateRouteTicket()
                        }
                        if (command.kind == PlaybackCommandKind.RESUME || !succeeded) {
                            routeTicket = null
                            routeTransitionPending = false
                        }
                    }
                    RecoveryTicketKind.OWNER_PREEMPTION -> {
                        if (command.kind == PlaybackCommandKind.PAUSE && succeeded) {
                            // The listener receives whichever requester is pending now, which may
                            // have replaced the one that triggered the PAUSE.
                            pendingPreemption?.takeIf { !preemptionInFlight }?.let {
                                preemptionInFlight = true
                                preemptionListener?.invoke(it)
                            }
                        } else {
                            pendingPreemption = null
                            preemptionInFlight = false
                        }
                    }
                    else -> Unit
                }
            }
        }
        true
    }

    fun tryActivateParticipant(
        participantId: String,
        generation: Long,
        engineEpoch: String?,
        mediaContextId: String?,
    ): Boolean = synchronized(lock) {
        activateParticipant(participantId, generation, engineEpoch, mediaContextId)
    }

    /**
     * The ticket stays. Because eligibility requires the flag to be false, evaluation can be
     * requested again.
     */
    fun cancelForegroundRequest() = synchronized(lock) {
        foregroundTicket?.foregroundRecoveryEvaluationRequested = false
    }

    /**
     * IGNORE without an eligible ticket. The request flag is set before the output check, so an
     * incompatible output is answered with revocation and feedback.
     */
    fun evaluateForegroundRecovery(currentOutput: PlaybackOutputSnapshot): ForegroundRecoveryAction =
        synchronized(lock) {
            val ticket = foregroundTicket ?: return@synchronized ForegroundRecoveryAction.IGNORE
            if (!isTicketEligible(ticket)) {
                return@synchronized ForegroundRecoveryAction.IGNORE
            }
            ticket.foregroundRecoveryEvaluationRequested = true
            if (!isOutputCompatible(ticket.interruptionOutput, currentOutput)) {
                revokeTicket(ticket, "foregroundRecoveryManualRequiredOutputIncompatible")
                ForegroundRecoveryAction.MANUAL_RESUME_OUTPUT_INCOMPATIBLE
            } else {
                ForegroundRecoveryAction.REQUEST_AUDIO_FOCUS
            }
        }

    /**
     * Only interruption PAUSE commands that raced a resume are recorded here, and they leave the
     * set on completion or drop.
     */
    fun isCommandSuperseded(commandId: String): Boolean = synchronized(lock) {
        supersededCommandIds.contains(commandId)
    }

    /**
     * Without a resume request, the ticket goes straight to activateForegroundTicket. With one,
     * foregroundCallback fires once, and onSystemInterruptionChanged continues from there.
     */
    fun tryActivateForegroundTicket() {
        val ticket = foregroundTicket ?: return
        if (!ticket.interruptionEnded || !ticket.pauseAcknowledged) {
            return
        }
        if (!ticket.interruptionShouldResume) {
            activateForegroundTicket(ticket)
            return
        }
        if (!ticket.interruptionResumeEvaluationRequested) {
            ticket.interruptionResumeEvaluationRequested = true
            foregroundCallback?.invoke()
        }
    }

    /**
     * Fires mediaActivationCallback at most once per ticket, and only for the current owner and
     * epoch with no interruption active.
     */
    fun tryActivatePreparedTicket() {
        val ticket = preparedRouteTicket ?: return
        if (
            interruptionDepth != 0 ||
            foregroundTicket != null ||
            !ticket.pauseAcknowledged ||
            !ticket.outputBecameStable ||
            ticket.participantId != activeParticipantId ||
            activeGeneration != ticket.generation ||
            ownerEpoch != ticket.ownerEpoch ||
            ticket.routeRecoveryEvaluationRequested
        ) {
            return
        }
        ticket.routeRecoveryEvaluationRequested = true
        mediaActivationCallback?.invoke()
    }

    /**
     * Same as the prepared case, and additionally held while routeTransitionPending is set.
     */
    fun tryActivateRouteTicket() {
        val ticket = routeTicket ?: return
        if (
            interruptionDepth != 0 ||
            foregroundTicket != null ||
            routeTransitionPending ||
            !ticket.pauseAcknowledged ||
            !ticket.outputBecameStable ||
            ticket.participantId != activeParticipantId ||
            activeGeneration != ticket.generation ||
            ownerEpoch != ticket.ownerEpoch ||
            ticket.routeRecoveryEvaluationRequested
        ) {
            return
        }
        ticket.routeRecoveryEvaluationRequested = true
        routeActivationCallback?.invoke()
    }

    /**
     * Acts only after evaluateForegroundRecovery. Any result other than GRANTED revokes the ticket
     * with feedback, and a stale ticket clears its participant's state. A grant issues a RESUME
     * whose completion reports feedback through pendingTickets.
     */
    fun onForegroundFocusResult(focusResult: AudioFocusState): Unit = synchronized(lock) {
        val ticket = foregroundTicket ?: return
        if (!ticket.foregroundRecoveryEvaluationRequested) return
        if (focusResult != AudioFocusState.GRANTED) {
            revokeTicket(ticket, "foregroundRecoveryManualRequiredActivationFailed")
            return
        }
        if (!isTicketCurrent(ticket)) {
            clearParticipantState(ticket.participantId)
            return
        }
        foregroundTicket = null
        interruptionDepth = 0
        appendCommand(PlaybackCommandKind.RESUME, "foregroundReactivation", ticket, pendingTicket = ticket)
    }

    /**
     * Acts only after foregroundCallback has fired for a resumable ticket. true resumes
     * immediately; false moves the ticket to waiting for foreground.
     */
    fun onSystemInterruptionChanged(interrupted: Boolean): Unit = synchronized(lock) {
        val ticket = foregroundTicket ?: return
        if (
            !ticket.interruptionEnded ||
            !ticket.interruptionShouldResume ||
            !ticket.pauseAcknowledged ||
            !ticket.interruptionResumeEvaluationRequested
        ) {
            return
        }
        if (interrupted) resumeTicket(ticket, "systemInterruption") else activateForegroundTicket(ticket)
    }

    /**
     * With no owner, nothing is recorded and the sequence does not advance. Commands always go to
     * the current owner, with that participant's engine epoch and media context read at the time
     * of the call.
     */
    fun appendCommand(
        kind: PlaybackCommandKind,
        reason: String,
        ticket: Ticket?,
        pendingTicket: Ticket? = null,
        markSuperseded: Boolean = false,
    ) {
        val participantId = activeParticipantId ?: return
        val generation = activeGeneration ?: return
        commandSequence += 1
        val command = PlaybackCommand(
            generateId(),
            commandSequence,
            kind,
            reason,
            participantId,
            generation,
            participants[participantId]?.engineEpoch,
            ticket?.id,
            ticket?.kind,
            participants[participantId]?.mediaContextId,
        )
        commands[command.commandId] = command
        if (command.kind == PlaybackCommandKind.RESUME) {
            inFlightResumes[command.commandId] = InFlightResume(
                commandId = command.commandId,
                participantId = command.participantId,
                generation = command.generation,
                ownerEpoch = ownerEpoch,
            )
        }
        if (markSuperseded) supersededCommandIds.add(command.commandId)
        if (pendingTicket != null) pendingTickets[command.commandId] = pendingTicket
        commandHistory.add(command)
        // For example, 257 entries of which 250 are settled leave 7.
        if (commandHistory.size > MAX_COMMAND_HISTORY) {
            commandHistory.removeAll { !commands.containsKey(it.commandId) }
        }
        // The listener runs last, after every table has recorded the command.
        commandListener?.invoke(command)
    }

    /**
     * Only the existing foreground ticket is flagged. Tickets created later copy suspended at
     * creation.
     */
    fun suspendCoordination() = synchronized(lock) {
        suspended = true
        foregroundTicket?.didEnterBackgroundAfterCreation = true
    }

    /**
     * Clearing suspended does not unset didEnterBackgroundAfterCreation on existing tickets.
     */
    fun resumeCoordination() = synchronized(lock) {
        suspended = false
    }

    fun snapshot(): PlaybackSessionSnapshot = synchronized(lock) {
        PlaybackSessionSnapshot(
            latestEventSequence = commandSequence,
            ownerParticipantId = activeParticipantId,
            ownerGeneration = activeGeneration,
            activeLeaseId = activeLeaseId,
            pendingResumeTicketId = foregroundTicket?.id,
            pendingRouteTransitionTicketId = routeTicket?.id,
        )
    }

    /**
     * The ticket is kept as waiting for foreground only if its pause was acknowledged, the app
     * went to background after its creation and the participant supports recovery protocol 1 or
     * later; otherwise it is dropped. A ticket created and finished entirely in the foreground is
     * always dropped.
     */
    private fun activateForegroundTicket(ticket: Ticket) {
        val participant = participants[ticket.participantId]
        val canResume = participant?.supportsForegroundRecovery == true &&
            participant.foregroundRecoveryProtocolVersion >= 1L
        ticket.waitingForeground = ticket.pauseAcknowledged &&
            ticket.didEnterBackgroundAfterCreation &&
            canResume
        foregroundTicket = ticket.takeIf { it.waitingForeground }
    }

    /**
     * Resumes only after a successful activation answer, with no interruption or hold in the way.
     */
    private fun tryResumeRouteTicket() {
        val ticket = routeTicket ?: return
        if (
            interruptionDepth != 0 ||
            foregroundTicket != null ||
            routeTransitionPending ||
            !ticket.pauseAcknowledged ||
            !ticket.outputBecameStable ||
            !ticket.routeActivationSucceeded
        ) {
            return
        }
        resumeTicket(ticket, "routeTransition")
    }

    /**
     * A stale ticket just clears its participant's state, without feedback. A current one ends the
     * interruption and reports the reason.
     */
    private fun revokeTicket(ticket: Ticket, reason: String) {
        if (!isTicketCurrent(ticket)) {
            clearParticipantState(ticket.participantId)
            return
        }
        foregroundTicket = null
        interruptionDepth = 0
        appendCommand(PlaybackCommandKind.FEEDBACK, reason, ticket)
    }

    /**
     * Null or unrecognized reasons map to the generic participant failure.
     */
    private fun manualRecoveryReason(reason: String?): String =
        when (reason) {
            "auto_resume_disabled" -> "foregroundRecoveryManualRequiredAutoResumeDisabled"
            "participant_command_timeout" -> "foregroundRecoveryManualRequiredParticipantTimeout"
            else -> "foregroundRecoveryManualRequiredParticipantFailed"
        }

    // Drops every ticket, pending command and feedback entry that belongs to the participant.
    private fun clearParticipantState(participantId: String) {
        // Ids of every ticket of the participant, whose commands are removed below whoever they
        // were addressed to.
        val ticketIds = buildSet {
            foregroundTicket?.takeIf { it.participantId == participantId }?.let { add(it.id) }
            routeTicket?.takeIf { it.participantId == participantId }?.let { add(it.id) }
            preparedRouteTicket?.takeIf { it.participantId == participantId }?.let { add(it.id) }
        }
        if (ticketIds.isNotEmpty()) {
            commands.entries.removeAll {
                val ticketId = it.value.ticketId
                ticketId != null && ticketId in ticketIds
            }
        }
        // Commands carrying feedback tickets of this participant.
        val ownedTickets = pendingTickets.filterValues { it.participantId == participantId }
        ownedTickets.keys.toSet().forEach {
            pendingTickets.remove(it)
            commands.remove(it)
        }
        // Unfinished resumes of this participant, removed from every table.
        val raceIds = inFlightResumes.values.filter { it.participantId == participantId }.map { it.commandId }
        raceIds.toSet().forEach {
            inFlightResumes.remove(it)
            pendingTickets.remove(it)
            commands.remove(it)
        }
        commands.entries.removeAll {
            it.value.participantId == participantId &&
                it.value.kind == PlaybackCommandKind.FEEDBACK
        }
        if (foregroundTicket?.participantId == participantId) {
            foregroundTicket = null
            interruptionDepth = 0
        }
        if (routeTicket?.participantId == participantId) {
            routeTicket = null
            routeTransitionPending = false
        }
        if (preparedRouteTicket?.participantId == participantId) preparedRouteTicket = null
        // Keeps the side tables consistent with what remains in commands.
        pruneOrphanedEntries()
    }

    /**
     * inFlightResumes, supersededCommandIds and pendingTickets are kept as subsets of commands.
     * retainAll on a map's key view removes the matching entries from the map.
     */
    private fun pruneOrphanedEntries() {
        val liveCommandIds = commands.keys
        inFlightResumes.keys.retainAll(liveCommandIds)
        supersededCommandIds.retainAll(liveCommandIds)
        pendingTickets.keys.retainAll(liveCommandIds)
    }

    /**
     * Ignored unless the ticket belongs to the current owner, generation and epoch and its pause
     * was acknowledged.
     */
    private fun resumeTicket(ticket: Ticket, reason: String) {
        if (
            activeParticipantId != ticket.participantId ||
            activeGeneration != ticket.generation ||
            ownerEpoch != ticket.ownerEpoch ||
            !ticket.pauseAcknowledged
        ) {
            return
        }
        // A route resume waits while an interruption is active, whereas an interruption ticket may
        // resume here.
        if (ticket.kind == RecoveryTicketKind.ROUTE_TRANSITION && (interruptionDepth != 0 || foregroundTicket != null)) {
            return
        }
        // The ticket is cleared before its RESUME is issued.
        if (ticket.kind == RecoveryTicketKind.INTERRUPTION) {
            foregroundTicket = null
            interruptionDepth = 0
        } else {
            routeTicket = null
            routeTransitionPending = false
        }
        appendCommand(PlaybackCommandKind.RESUME, reason, ticket)
    }

    /**
     * Captures the coordinator's current ownerEpoch and the participant's current media context.
     */
    private fun createTicket(
        kind: RecoveryTicketKind,
        participant: Participant,
        interruptionOutput: PlaybackOutputSnapshot = PlaybackOutputSnapshot.empty(),
    ): Ticket = Ticket(
        id = generateId(),
        kind = kind,
        participantId = participant.id,
        generation = participant.generation,
        ownerEpoch = ownerEpoch,
        mediaContextId = participant.mediaContextId,
        interruptionOutput = interruptionOutput,
        didEnterBackgroundAfterCreation = suspended,
    )

    private fun generateId(): String = UUID.randomUUID().toString()

    /**
     * Requires only that the owner wants playback, not that it is playing.
     */
    private fun findPlayingParticipant(): Participant? {
        val id = activeParticipantId ?: return null
        val generation = activeGeneration ?: return null
        return participants[id]?.takeIf { it.generation == generation && it.userWantsPlayback }
    }

    /**
     * Requires the owner to be both playing and wanting playback.
     */
    private fun findRecoverableParticipant(): Participant? {
        val id = activeParticipantId ?: return null
        val generation = activeGeneration ?: return null
        return participants[id]?.takeIf {
            it.generation == generation && it.isPlaying && it.userWantsPlayback
        }
    }

    /**
     * An owner whose RESUME is still in flight in this epoch counts even while isPlaying is false.
     */
    private fun findResumableParticipant(): Participant? {
        val id = activeParticipantId ?: return null
        val generation = activeGeneration ?: return null
        val hasInFlightResume = inFlightResumes.values.any {
            it.participantId == id &&
                it.generation == generation &&
                it.ownerEpoch == ownerEpoch
        }
        return participants[id]?.takeIf {
            it.generation == generation &&
                it.userWantsPlayback &&
                (it.isPlaying || hasInFlightResume)
        }
    }

    /**
     * Besides the shared checks, this resets interruptionDepth when the stopped participant owned
     * output.
     */
    fun stopParticipant(participantId: String, generation: Long, engineEpoch: String?): Unit =
        synchronized(lock) {
            val participant = participants[participantId] ?: return
            if (participant.generation != generation || participant.engineEpoch != engineEpoch) return
            participant.isPlaying = false
            participant.userWantsPlayback = false
            clearParticipantState(participantId)
            if (activeParticipantId == participantId && activeGeneration == generation) {
                clearActiveParticipant()
                interruptionDepth = 0
            }
        }

    /**
     * A null on either side, or a mismatched generation, counts as no difference.
     */
    fun hasDifferentMediaContext(
        participantId: String,
        generation: Long,
        mediaContextId: String?,
    ): Boolean {
        val participant = participants[participantId] ?: return false
        return participant.generation == generation &&
            participant.mediaContextId != null &&
            mediaContextId != null &&
            participant.mediaContextId != mediaContextId
    }

    /**
     * The final clause requires either an interruption that is still active or a ticket already
     * waiting for foreground. An evaluation already in progress makes the ticket ineligible.
     */
    fun isTicketEligible(ticket: Ticket): Boolean {
        val participant = participants[ticket.participantId] ?: return false
        return isTicketCurrent(ticket) &&
            ticket.pauseAcknowledged &&
            ticket.didEnterBackgroundAfterCreation &&
            !suspended &&
            participant.supportsForegroundRecovery &&
            participant.foregroundRecoveryProtocolVersion >= 1L &&
            participant.userWantsPlayback &&
            !participant.isPlaying &&
            (!ticket.interruptionResumeEvaluationRequested || ticket.waitingForeground) &&
            !ticket.foregroundRecoveryEvaluationRequested &&
            (interruptionDepth > 0 || ticket.waitingForeground)
    }

    /**
     * UNKNOWN on either side is incompatible. A private interruption output requires a private
     * current output; any other known privacy accepts any known current one. For example, PRIVATE
     * to non-PRIVATE is false.
     */
    fun isOutputCompatible(interruptionOutput: PlaybackOutputSnapshot, currentOutput: PlaybackOutputSnapshot): Boolean {
        if (interruptionOutput.privacy == OutputPrivacy.UNKNOWN || currentOutput.privacy == OutputPrivacy.UNKNOWN) {
            return false
        }
        return interruptionOutput.privacy != OutputPrivacy.PRIVATE || currentOutput.privacy == OutputPrivacy.PRIVATE
    }

    /**
     * The media contexts are compared as they are, so null on both sides counts as a match.
     */
    fun isTicketCurrent(ticket: Ticket): Boolean {
        val participant = participants[ticket.participantId]
        return activeParticipantId == ticket.participantId &&
            activeGeneration == ticket.generation &&
            ownerEpoch == ticket.ownerEpoch &&
            activeLeaseId != null &&
            participant?.mediaContextId == ticket.mediaContextId
    }

    /**
     * False for an unknown id.
     */
    fun isCurrentGeneration(participantId: String, generation: Long, engineEpoch: String?): Boolean =
        synchronized(lock) {
            participants[participantId]?.let {
                it.generation == generation && it.engineEpoch == engineEpoch
            } == true
        }

    fun isForegroundTicketEligible(): Boolean = synchronized(lock) {
        foregroundTicket?.takeIf(::isTicketEligible) != null
    }
}
