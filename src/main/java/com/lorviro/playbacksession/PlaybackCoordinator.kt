/*
 * Runs all playback-session work on one dedicated handler thread. Public calls block in
 * runOnWorker until the worker has run them, and session callbacks post onto the same thread, so
 * the shadow set, timer fields and running flag are handled from worker tasks. Audio-focus,
 * output-route and lifecycle listeners feed events into the session object, and most steps end by
 * pushing a fresh session snapshot to snapshotListener. Delayed runnables for command expiry,
 * retry, focus pause, duck and route release are kept in fields, so a newer schedule or a
 * completing event can cancel the older one. start must run before any participant call, or
 * requireRunning throws.
 */
package com.lorviro.playbacksession

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import unnamed.AudioFocusState
import unnamed.ForegroundRecoveryAction
import unnamed.ValueConsumer
import unnamed.OwnershipRequestResult
import unnamed.PlaybackCommand
import unnamed.PlaybackCommandKind
import unnamed.PlaybackParticipantDescriptor
import unnamed.PlaybackParticipantState
import unnamed.PlaybackSessionSnapshot
import unnamed.PluginException

class PlaybackCoordinator(
    context: Context
) {
    private val appContext = context.applicationContext
    /**
     * The single thread that runs coordinator tasks; runOnWorker compares against its looper to
     * decide whether to run inline.
     */
    private val workerThread = HandlerThread("trim-playback-session").apply { start() }
    private val workerHandler = Handler(workerThread.looper)
    /**
     * Used only to add the lifecycle observer, since ProcessLifecycleOwner observers must be added
     * on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val session = ForegroundRecoveryCoordinator()
    private val focusController = AudioFocusController(appContext, workerHandler)
    private val routeMonitor = AndroidOutputRouteMonitor(appContext, workerHandler)
    /**
     * Built with the worker handler, so foreground and background events land on the coordinator
     * thread.
     */
    private val lifecycleObserver = ForegroundObserver(workerHandler)
    /**
     * Keys from participantKey for participants registered with shadowMode. Their commands skip
     * expiry, and their calls skip duck and focus side effects.
     */
    private val shadowParticipants = linkedSetOf<String>()

    /**
     * Pending expiry runnables by commandId. An entry is dropped on acknowledgement, on expiry, or
     * when the same id is rescheduled.
     */
    private val expiryTasks = mutableMapOf<String, Runnable>()
    private var pendingDuckTask: Runnable? = null
    /**
     * Shared by schedulePendingStop and scheduleIdleRelease, so each one replaces whichever of the
     * two is still waiting.
     */
    private var pendingStopTask: Runnable? = null
    private var pendingFocusTask: Runnable? = null
    private var pendingRetryTask: Runnable? = null
    /**
     * Set once by start. It stops a second start and lets requireRunning admit participant calls.
     */
    private var running = false
    private var stopped = false

    /**
     * Receives commands for non-shadow participants once their expiry timer is armed; written from
     * any thread, read on the worker.
     */
    @Volatile
    var acceptedCallback: ValueConsumer? = null

    @Volatile
    var shadowCallback: ValueConsumer? = null

    /**
     * Called on the worker with every new snapshot, so a slow listener delays all queued
     * coordinator work.
     */
    @Volatile
    var snapshotListener: ValueConsumer? = null

    /**
     * Every session callback posts instead of running directly, so the work runs after the current
     * worker task ends rather than inside the session call that fired it.
     */
    init {
        session.setCommandListener { command ->
            workerHandler.post { dispatchCommand(command) }
        }
        session.setPreemptionListener {
            workerHandler.post { applyPlaybackChange() }
        }
        session.setForegroundCallback {
            workerHandler.post { applyAudioFocusSync() }
        }
        session.setMediaActivationCallback {
            workerHandler.post { applyRouteChange() }
        }
        session.setRouteActivationCallback {
            workerHandler.post { refreshOutputState() }
        }
        focusController.setListener(object : AudioFocusController.Listener {
            override fun onTransientLoss() {
                cancelFocusTask()
                // Begins an interruption only once, so repeated transient losses keep the output
                // captured at the first loss.
                if (!session.isInterruptionActive()) {
                    session.beginInterruption(routeMonitor.getCurrentOutput())
                }
                notifySnapshot()
            }

            // Forces a begin-then-end pair so any interruption is closed with
            // endInterruption(false), and a waiting foreground request is resolved as FAILED.
            override fun onFailed() {
                cancelFocusTask()
                resetPendingRetry(false)
                if (!session.isInterruptionActive()) {
                    session.beginInterruption(routeMonitor.getCurrentOutput())
                }
                session.endInterruption(false)
                if (session.hasPendingForegroundRequest()) {
                    session.onForegroundFocusResult(AudioFocusState.FAILED)
                }
                notifySnapshot()
            }

            override fun onRegained() {
                resetPendingRetry(false)
                if (session.isInterruptionActive()) {
                    // Ends the interruption after 300 ms unless onTransientLoss arrives first and
                    // cancels the task.
                    scheduleFocusPause()
                }
            }
        })

        routeMonitor.setListener(object : AndroidOutputRouteMonitor.RouteListener {
            // Promotes the route ticket and arms the 1200 ms release that clears route state
            // unless another route event reschedules it.
            override fun onBecomingNoisy() {
                session.promoteRouteTicket()
                scheduleIdleRelease()
                notifySnapshot()
            }

            override fun onOutputAvailabilityChanged(available: Boolean) {
                // When output appears, a 250 ms check runs first and then chains into the 1200 ms
                // release. When output goes away, the release is armed at once.
                if (available) {
                    session.prepareRouteTicket()
                    schedulePendingStop()
                } else {
                    session.promoteRouteTicket()
                    scheduleIdleRelease()
                }
                notifySnapshot()
            }
        })

        lifecycleObserver.setListener(object : ForegroundObserver.ForegroundListener {
            // Recovery runs unforced, so an active interruption with an eligible foreground ticket
            // is deferred to the 3000 ms retry.
            override fun onForeground() {
                session.resumeCoordination()
                updatePlaybackState(false)
                notifySnapshot()
            }

            override fun onBackground() {
                // Drops any pending retry and cancels the session's foreground request before
                // suspending coordination.
                resetPendingRetry(true)
                session.suspendCoordination()
                notifySnapshot()
            }
        })
    }

    private fun schedulePendingStop() {
        pendingStopTask?.let { workerHandler.removeCallbacks(it) }
        val pending = Runnable { onDelayedCheck() }
        pendingStopTask = pending
        workerHandler.postDelayed(pending, 250)
    }

    /**
     * Marks output stable only if devices still exist 250 ms after becoming available. The release
     * is armed either way, so route state clears 1450 ms (250 + 1200) after the event unless
     * rescheduled.
     */
    private fun onDelayedCheck() {
        if (routeMonitor.hasOutputDevices()) {
            session.markOutputStable()
        }
        scheduleIdleRelease()
        notifySnapshot()
    }

    private fun scheduleIdleRelease() {
        pendingStopTask?.let { workerHandler.removeCallbacks(it) }
        val pending = Runnable { finishPendingRelease() }
        pendingStopTask = pending
        workerHandler.postDelayed(pending, 1200)
    }

    /**
     * Clears the field because this runnable has already run and no longer needs cancelling.
     */
    private fun finishPendingRelease() {
        session.clearRouteState()
        pendingStopTask = null
        notifySnapshot()
    }

    /**
     * Blocks the caller until the worker builds the snapshot; on the worker thread it runs inline.
     */
    val state: PlaybackSessionSnapshot
        get() = runOnWorker { session.snapshot() }

    /**
     * A second call does nothing. Observer registration is posted to the main thread, so it may
     * finish after start returns.
     */
    fun start() {
        runOnWorker {
            if (running) {
                return@runOnWorker
            }
            running = true
            mainHandler.post { lifecycleObserver.register() }
            routeMonitor.start()
        }
    }

    fun releaseParticipant(participantId: String, generation: Long, engineEpoch: String?) {
        runOnWorker {
            requireRunning()
            // Read before the key leaves shadowParticipants, otherwise it would always be false.
            val wasShadow = isShadowParticipant(participantId, generation, engineEpoch)
            session.removeParticipant(participantId, generation, engineEpoch)
            shadowParticipants.remove(participantKey(participantId, generation, engineEpoch))
            // Only non-shadow participants touch the duck timer and audio focus.
            if (!wasShadow) {
                cancelDuckTask()
                refreshFocusIfIdle()
            }
            notifySnapshot()
        }
    }

    /**
     * Returns whether the session accepted the completion. Only then is the expiry timer cancelled
     * and recovery re-run, but a snapshot is sent either way.
     */
    fun acknowledgeCommand(
        commandId: String,
        eventSequence: Long,
        engineEpoch: String?,
        accepted: Boolean,
        isPlaying: Boolean,
        errorCode: String?
    ): Boolean {
        return runOnWorker {
            requireRunning()
            val completed = session.completeCommand(commandId, eventSequence, engineEpoch, accepted, isPlaying, errorCode)
            if (completed) {
                expiryTasks.remove(commandId)?.let { workerHandler.removeCallbacks(it) }
                updatePlaybackState(false)
                refreshFocusIfIdle()
            }
            notifySnapshot()
            completed
        }
    }

    fun commandsAfter(cursor: Long): List<PlaybackCommand> {
        return runOnWorker { session.commandsAfter(cursor) }
    }

    private fun dispatchCommand(command: PlaybackCommand) {
        // Commands for a shadow-mode participant go only to shadowCallback and get no expiry
        // timer.
        if (isShadowParticipant(command.participantId, command.generation, command.engineEpoch)) {
            shadowCallback?.invoke(command)
            notifySnapshot()
            return
        }
        // Armed before the callback runs, so an acknowledgement made from inside the callback runs
        // inline and finds the timer to cancel.
        scheduleCommandExpiry(command)
        acceptedCallback?.invoke(command)
        notifySnapshot()
    }

    /**
     * When unforced during an interruption, recovery is deferred to scheduleRetry. expireRetry
     * later calls this with force true so the retry attempt acts.
     */
    private fun updatePlaybackState(force: Boolean) {
        if (!force && session.isInterruptionActive() && session.isForegroundTicketEligible()) {
            scheduleRetry()
            return
        }

        val output = routeMonitor.getCurrentOutput()
        when (session.evaluateForegroundRecovery(output)) {
            // A GRANTED state is reported at once and clears any retry. Otherwise an unforced call
            // during interruption defers, while a forced or uninterrupted call asks for a refresh
            // and reports the state read before that refresh.
            ForegroundRecoveryAction.REQUEST_AUDIO_FOCUS -> {
                val state = focusController.currentState()
                if (state == AudioFocusState.GRANTED) {
                    resetPendingRetry(false)
                    session.onForegroundFocusResult(state)
                    return
                }
                if (!force && session.isInterruptionActive()) {
                    scheduleRetry()
                    return
                }
                focusController.refresh()
                session.onForegroundFocusResult(state)
            }

            // Only asks for a focus refresh; the session is told no result.
            ForegroundRecoveryAction.MANUAL_RESUME_OUTPUT_INCOMPATIBLE -> {
                focusController.refresh()
            }

            ForegroundRecoveryAction.IGNORE -> return
        }
    }

    private fun isShadowParticipant(state: PlaybackParticipantState): Boolean {
        return isShadowParticipant(state.participantId, state.generation, state.engineEpoch)
    }

    private fun isShadowParticipant(
        participantId: String,
        generation: Long,
        engineEpoch: String?
    ): Boolean {
        return shadowParticipants.contains(participantKey(participantId, generation, engineEpoch))
    }

    private fun notifySnapshot() {
        // Reads the volatile field once, so a concurrent reset cannot null it between the check
        // and the call.
        val listener = snapshotListener ?: return
        listener.invoke(session.snapshot())
    }

    /**
     * Registering again with shadowMode false removes a key left by an earlier shadow registration
     * with the same id, generation and epoch.
     */
    fun submitDescriptor(descriptor: PlaybackParticipantDescriptor) {
        runOnWorker {
            requireRunning()
            session.registerParticipant(descriptor)
            val key = participantKey(descriptor.participantId, descriptor.generation, descriptor.engineEpoch)
            if (descriptor.shadowMode) {
                shadowParticipants.add(key)
            } else {
                shadowParticipants.remove(key)
            }
            refreshFocusIfIdle()
            notifySnapshot()
        }
    }

    /**
     * Refreshes audio focus only when the snapshot has no active lease, so focus is re-checked
     * after ownership is released.
     */
    private fun refreshFocusIfIdle() {
        if (session.snapshot().activeLeaseId == null) {
            focusController.refresh()
        }
    }

    fun submitParticipantState(state: PlaybackParticipantState) {
        runOnWorker {
            requireRunning()
            // Captured before applyParticipantState.
            val wasShadow = isShadowParticipant(state)
            // A shadow participant that wants playback is activated directly, without ownership
            // negotiation or a focus check.
            if (wasShadow && state.userWantsPlayback) {
                session.tryActivateParticipant(
                    state.participantId,
                    state.generation,
                    state.engineEpoch,
                    state.mediaContextId
                )
            }

            // applyParticipantState always runs; only its true result for a non-shadow participant
            // triggers a focus refresh.
            if (session.applyParticipantState(state) && !wasShadow) {
                refreshFocusIfIdle()
            }
            notifySnapshot()
        }
    }

    fun suspendParticipant(participantId: String, generation: Long, engineEpoch: String?) {
        runOnWorker {
            requireRunning()
            val wasShadow = isShadowParticipant(participantId, generation, engineEpoch)
            // A non-shadow participant the session marks inactive gets a 120000 ms duck timer,
            // after which expireDuck asks the session to confirm it.
            if (session.markParticipantInactive(participantId, generation, engineEpoch)) {
                if (!wasShadow) {
                    scheduleDuck(participantId, generation, engineEpoch)
                }
            }
            notifySnapshot()
        }
    }

    fun stopParticipant(participantId: String, generation: Long, engineEpoch: String?) {
        runOnWorker {
            requireRunning()
            val wasShadow = isShadowParticipant(participantId, generation, engineEpoch)
            session.stopParticipant(participantId, generation, engineEpoch)
            if (!wasShadow) {
                cancelDuckTask()
                refreshFocusIfIdle()
            }
            notifySnapshot()
        }
    }

    /**
     * Checks run in order: empty id, then stale generation, then the shadow shortcut, which grants
     * without asking the session or checking focus.
     */
    fun requestOwnership(state: PlaybackParticipantState): OwnershipRequestResult {
        return runOnWorker {
            requireRunning()
            if (state.participantId.isEmpty()) {
                throw PluginException("invalid_participant", "participantId is required")
            }
            if (!session.isCurrentGeneration(state.participantId, state.generation, state.engineEpoch)) {
                throw PluginException("stale_generation", "participant is stale")
            }

            if (isShadowParticipant(state)) {
                session.tryActivateParticipant(
                    state.participantId,
                    state.generation,
                    state.engineEpoch,
                    state.mediaContextId
                )
                notifySnapshot()
                return@runOnWorker OwnershipRequestResult.GRANTED_IMMEDIATELY
            }

            val result = session.requestOwnership(
                state.participantId,
                state.generation,
                state.engineEpoch,
                state.mediaContextId
            )
            // Records whether a duck timer was pending when the request arrived; after a
            // successful grant only such a timer is cancelled.
            val hadDuck = pendingDuckTask != null
            when (result) {
                OwnershipRequestResult.STALE_GENERATION -> throw PluginException("stale_generation", "participant is stale")
                // Returned without activation; the previous owner has to give way first.
                OwnershipRequestResult.PREEMPTING_PREVIOUS_OWNER -> {
                    notifySnapshot()
                    result
                }

                // A grant still fails without focus, and hasAudioFocus then requests a refresh. If
                // tryActivateParticipant returns false, focus is refreshed and stale_generation is
                // thrown.
                OwnershipRequestResult.GRANTED_IMMEDIATELY -> {
                    if (!hasAudioFocus()) {
                        throw PluginException("audio_focus_denied", "audio focus denied")
                    }
                    if (!session.tryActivateParticipant(
                            state.participantId,
                            state.generation,
                            state.engineEpoch,
                            state.mediaContextId
                        )
                    ) {
                        refreshFocusIfIdle()
                        throw PluginException("stale_generation", "participant is stale")
                    }
                    if (hadDuck) {
                        cancelDuckTask()
                    }
                    notifySnapshot()
                    result
                }
            }
        }
    }

    private fun scheduleCommandExpiry(command: PlaybackCommand) {
        // FEEDBACK returns here, so the FEEDBACK branch below is only reached to keep the when
        // exhaustive.
        if (command.kind == PlaybackCommandKind.FEEDBACK) {
            return
        }
        // Cancels an earlier timer for the same commandId, so each command has at most one live
        // expiry.
        expiryTasks.remove(command.commandId)?.let { workerHandler.removeCallbacks(it) }

        val delayMs = when (command.kind) {
            PlaybackCommandKind.PAUSE -> if (session.isCommandSuperseded(command.commandId)) 11000L else 3000L
            PlaybackCommandKind.RESUME -> 8000L
            PlaybackCommandKind.STOP -> 5000L
            PlaybackCommandKind.REBUILD -> 15000L
            PlaybackCommandKind.FEEDBACK -> throw IllegalStateException("Feedback commands do not expire")
        }

        val task = Runnable { expireCommand(command) }
        expiryTasks[command.commandId] = task
        workerHandler.postDelayed(task, delayMs)
    }

    /**
     * Refreshes and notifies only when dropCommand reports true. The map entry is removed either
     * way.
     */
    private fun expireCommand(command: PlaybackCommand) {
        if (session.dropCommand(command.commandId, command.sequence)) {
            refreshFocusIfIdle()
            notifySnapshot()
        }
        expiryTasks.remove(command.commandId)
    }

    /**
     * Reuses the pending runnable, so repeated calls push one 3000 ms deadline later instead of
     * stacking retries.
     */
    private fun scheduleRetry() {
        val task = pendingRetryTask ?: Runnable { expireRetry() }
        workerHandler.removeCallbacks(task)
        pendingRetryTask = task
        workerHandler.postDelayed(task, 3000)
    }

    private fun expireRetry() {
        pendingRetryTask = null
        updatePlaybackState(true)
        refreshFocusIfIdle()
        notifySnapshot()
    }

    private fun scheduleFocusPause() {
        cancelFocusTask()
        val task = Runnable { expireFocusPause() }
        pendingFocusTask = task
        workerHandler.postDelayed(task, 300)
    }

    /**
     * Ends the interruption with true only if it is still active when the 300 ms window closes.
     */
    private fun expireFocusPause() {
        pendingFocusTask = null
        if (session.isInterruptionActive()) {
            session.endInterruption(true)
            notifySnapshot()
        }
    }

    private fun scheduleDuck(participantId: String, generation: Long, engineEpoch: String?) {
        cancelDuckTask()
        val task = Runnable { expireDuck(participantId, generation, engineEpoch) }
        pendingDuckTask = task
        workerHandler.postDelayed(task, 120000)
    }

    private fun expireDuck(participantId: String, generation: Long, engineEpoch: String?) {
        pendingDuckTask = null
        if (session.confirmActiveParticipant(participantId, generation, engineEpoch)) {
            refreshFocusIfIdle()
            notifySnapshot()
        }
    }

    /**
     * Returns the state at call time. When not granted, a refresh is requested, and its outcome
     * only shows in a later check.
     */
    private fun hasAudioFocus(): Boolean {
        val granted = focusController.currentState() == AudioFocusState.GRANTED
        if (!granted) {
            focusController.refresh()
        }
        return granted
    }

    private fun applyAudioFocusSync() {
        session.onSystemInterruptionChanged(hasAudioFocus())
        refreshFocusIfIdle()
        notifySnapshot()
    }

    private fun applyPlaybackChange() {
        session.completeOwnerPreemption(hasAudioFocus())
        refreshFocusIfIdle()
        notifySnapshot()
    }

    /**
     * With no output devices the prepared ticket is cleared; otherwise it is promoted with the
     * current focus state.
     */
    private fun applyRouteChange() {
        if (!routeMonitor.hasOutputDevices()) {
            session.clearPreparedTicket()
        } else {
            session.promotePreparedTicket(hasAudioFocus())
        }
        refreshFocusIfIdle()
        notifySnapshot()
    }

    /**
     * Same shape as applyRouteChange but for the route ticket. A missing device clears all route
     * state.
     */
    private fun refreshOutputState() {
        if (!routeMonitor.hasOutputDevices()) {
            session.clearRouteState()
        } else {
            session.acknowledgeRouteTicket(hasAudioFocus())
        }
        refreshFocusIfIdle()
        notifySnapshot()
    }

    private fun requireRunning() {
        if (!running || stopped) {
            throw PluginException("coordinator_unavailable", "coordinator is not running")
        }
    }

    // Runs the action on the coordinator thread and blocks until its result is available.
    private fun <T> runOnWorker(action: () -> T): T {
        // Runs inline on the worker, because waiting on a task queued behind the current one would
        // never finish.
        if (Looper.myLooper() === workerThread.looper) {
            return action()
        }
        if (stopped) {
            throw PluginException("coordinator_unavailable", "coordinator is stopped")
        }

        val task = FutureTask(action)
        if (!workerHandler.post(task)) {
            throw PluginException("coordinator_unavailable", "coordinator queue is unavailable")
        }
        try {
            return task.get()
        } catch (e: ExecutionException) {
            // Unwraps the action's own exception, so callers see the PluginException thrown inside
            // the worker.
            throw e.cause ?: e
        } catch (e: InterruptedException) {
            // Restores the interrupt flag before translating. The queued task may still run later.
            Thread.currentThread().interrupt()
            throw PluginException("coordinator_interrupted", "coordinator call interrupted")
        }
    }

    // Key format: "<participantId>#<generation>#<engineEpoch or empty>".
    private fun participantKey(
        participantId: String,
        generation: Long,
        engineEpoch: String?
    ): String {
        // A null epoch and an empty one give the same key: ("a", 3, null) and ("a", 3, "") both
        // yield "a#3#".
        return "$participantId#$generation#${engineEpoch ?: ""}"
    }

    /**
     * With true, the session's pending foreground request is also cancelled, as on going to
     * background.
     */
    private fun resetPendingRetry(cancelForegroundRequest: Boolean) {
        pendingRetryTask?.let { workerHandler.removeCallbacks(it) }
        pendingRetryTask = null
        if (cancelForegroundRequest) {
            session.cancelForegroundRequest()
        }
    }

    private fun cancelFocusTask() {
        pendingFocusTask?.let { workerHandler.removeCallbacks(it) }
        pendingFocusTask = null
    }

    private fun cancelDuckTask() {
        pendingDuckTask?.let { workerHandler.removeCallbacks(it) }
        pendingDuckTask = null
    }
}
