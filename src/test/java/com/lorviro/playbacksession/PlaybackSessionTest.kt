/*
 * Drives the playback-session host API through a fake Dart peer on a freshly launched app and
 * checks the commands, snapshots and diagnostics that come back on the Flutter API channel. Each
 * test starts from a cleared session holder and engine cache, with wired headphones attached.
 * Every host call is followed by settling the coordinator's worker looper and then the main
 * looper, so replies and reports have arrived before anything is asserted. Participants are
 * described at generation 1 and epoch "e1", and one test raises the generation to see it refused.
 * System events reach the coordinator through the shadowed AudioManager's focus listener, its
 * output-device changes, the noisy broadcast and process lifecycle events.
 */
package com.lorviro.playbacksession

import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.lorviro.music.AppStartTest
import com.lorviro.music.FakeDart
import io.flutter.embedding.engine.FlutterEngineCache
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowLooper
import unnamed.CommandResult
import unnamed.EngineCache
import unnamed.InitializeResponse
import unnamed.PlaybackCommandAckMessage
import unnamed.PlaybackCoordinatorCommandMessage
import unnamed.PlaybackDiagnosticMessage
import unnamed.PlaybackParticipantDescriptorMessage
import unnamed.PlaybackParticipantStateMessage
import unnamed.PlaybackSessionCodec
import unnamed.PlaybackSessionSnapshotMessage
import unnamed.SessionHolder

/** The playback-session plugin on the started app, Dart played on the engine's messenger. */
@RunWith(RobolectricTestRunner::class)
class PlaybackSessionTest {
    /**
     * Channel prefix of the host methods Dart calls; each call appends ".method" to it.
     */
    private val hostApi = "dev.flutter.pigeon.playbacksession.HostPlaybackSessionApi"
    /**
     * Channel prefix of the reports the plugin sends to Dart; these replies are answered in
     * startApp and read back through received().
     */
    private val flutterApi = "dev.flutter.pigeon.playbacksession.PlaybackFlutterApi"
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)!!
    /**
     * A removable wired output, so that a test can take it away and bring it back to produce route
     * changes.
     */
    private val headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
    /**
     * Created only after the launch in startApp, because the fake speaks on the engine that the
     * launch builds.
     */
    private lateinit var dart: FakeDart

    /**
     * Resets the holder and the cached engine before launching, so that each test gets a new
     * engine and a new coordinator. The headphones are added first, so they are already an output
     * when the app starts.
     */
    @Before
    fun startApp() {
        SessionHolder.instance = null
        EngineCache.get()?.destroy()
        FlutterEngineCache.getInstance().remove(EngineCache.ENGINE_ID)
        shadowOf(audio).addOutputDevice(headphones, false)
        AppStartTest.startLauncher()
        dart = FakeDart()
        // Gives each report method an empty reply so the plugin's sends complete; what was sent is
        // then found in dart.received.
        listOf("reportCommand", "reportSnapshot", "reportDiagnostic").forEach { dart.answer("$flutterApi.$it", PlaybackSessionCodec) { listOf<Any?>() } }
        // Drains whatever the launch queued before the first test step runs.
        settle()
    }

    /** Runs the worker's tasks due within [ms], then what they posted to the main thread. */
    private fun settle(ms: Long = 0) {
        // Several loopers can carry this thread name across tests. Taking the highest thread id
        // picks the newest one, which belongs to this test's coordinator.
        val worker = ShadowLooper.getAllLoopers().filter { it.thread.name == "trim-playback-session" }.maxBy { it.thread.id }
        // The first pass advances the worker by ms and runs what it posted to the main thread. The
        // second pass, with no added time, catches work that the main thread handed back to the
        // worker.
        repeat(2) {
            shadowOf(worker).idleFor(Duration.ofMillis(if (it == 0) ms else 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Returns the raw reply list. It has one element on success and [code, message, details] on an
     * error, as the validation test shows. The settle lets any reports the call triggered reach
     * Dart first.
     */
    private fun reply(method: String, vararg args: Any?): List<*> =
        (dart.send("$hostApi.$method", args.toList(), PlaybackSessionCodec) as List<*>).also { settle() }

    /**
     * Unwraps a successful reply. An error reply has three elements, so single() throws on it.
     */
    private fun call(method: String, vararg args: Any?): Any? = reply(method, *args).single()

    /**
     * Registers with the same generation 1 and epoch "e1" that state() reports. Otherwise later
     * calls would be refused as stale.
     */
    private fun register(id: String, shadowMode: Boolean = false) =
        call("registerParticipant", PlaybackParticipantDescriptorMessage(id, 1, "e1", shadowMode, true, true, 1))

    /**
     * By default the participant is playing and wants to play. Its media context is "m-<id>",
     * which shadow diagnostics echo back as "pause:m-s".
     */
    private fun state(id: String, playing: Boolean = true, wants: Boolean = true, context: String? = "m-$id") =
        PlaybackParticipantStateMessage(id, 1, "e1", playing, wants, context)

    /**
     * Returns only the status string, for example "granted", "preemptingPreviousOwner", "rejected"
     * or "staleGeneration".
     */
    private fun activate(id: String) = (call("requestActivation", state(id)) as CommandResult).status

    /**
     * Registers the participant and requires that it becomes the owner. Activation also requests
     * audio focus, which focusChange relies on.
     */
    private fun own(id: String, shadowMode: Boolean = false) {
        register(id, shadowMode)
        assertEquals("granted", activate(id))
    }

    /**
     * Each recorded report is the message's argument list, which holds one message; that message
     * is returned. A method that was never called yields an empty list.
     */
    private fun received(method: String) = dart.received["$flutterApi.$method"].orEmpty().map { (it as List<*>).single() }

    private fun commands() = received("reportCommand").map { it as PlaybackCoordinatorCommandMessage }

    private fun diagnostics() = received("reportDiagnostic").map { it as PlaybackDiagnosticMessage }

    /**
     * Only the newest snapshot matters, because the plugin reports a fresh one after changes.
     */
    private fun snapshot() = received("reportSnapshot").last() as PlaybackSessionSnapshotMessage

    /**
     * Echoes the command's id and event sequence, which is how the coordinator matches the ack to
     * its command.
     */
    private fun ack(command: PlaybackCoordinatorCommandMessage, accepted: Boolean = true, playing: Boolean = false, errorCode: String? = null) =
        call("acknowledgeCommand", PlaybackCommandAckMessage(command.commandId, command.eventSequence, "e1", accepted, playing, errorCode))

    private fun focusChange(change: Int) {
        // Calls the listener of the last focus request directly, so a participant must have been
        // activated before this runs.
        shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(change)
        settle()
    }

    /**
     * Process lifecycle is driven by pushing events into the process owner's registry.
     */
    private fun process(event: Lifecycle.Event) {
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(event)
        settle()
    }

    /**
     * Checks type, reason and target of the newest command. The target is participant "a" unless
     * another is given.
     */
    private fun assertLastCommand(type: String, reason: String, participantId: String = "a") =
        commands().last().let { assertEquals(listOf(type, reason, participantId), listOf(it.type, it.reason, it.participantId)) }

    @Test
    fun initializeAnswersOnThePluginsChannelUntilTheEngineGoes() {
        // Reports the coordinated mode and its capability flags. Once the engine is destroyed,
        // nothing answers the channel and send returns null.
        assertEquals(InitializeResponse("coordinated", true, true, true, true, true, true), call("initialize"))
        EngineCache.get()!!.destroy()
        assertNull(dart.send("$hostApi.initialize", listOf<Any?>(), PlaybackSessionCodec))
    }

    @Test
    fun registeredParticipantReportsStateAndUnregisters() {
        own("a")
        assertEquals("a", snapshot().ownerParticipantId)
        assertNotNull(snapshot().activeLeaseId)
        // Reporting a participant that is neither playing nor wanting to play releases its
        // ownership.
        call("reportParticipantState", state("a", playing = false, wants = false))
        assertNull(snapshot().ownerParticipantId)

        assertEquals("granted", activate("a"))
        call("unregisterParticipant", "a", 1, "e1")
        assertNull(snapshot().ownerParticipantId)
        // After unregistering, the same generation counts as stale, so the participant cannot be
        // activated again.
        assertEquals("staleGeneration", activate("a"))
    }

    @Test
    fun activationIsGrantedWithTheCoordinatorsEpochAndGeneration() {
        register("a")
        assertEquals(CommandResult("granted", "e1", 1), call("requestActivation", state("a")))
        assertEquals("a", snapshot().ownerParticipantId)
    }

    @Test
    fun aNewOwnerPausesThePreviousOneAndResumesAfterItsAck() {
        own("a")
        register("b")
        // Activating "b" while "a" owns does not grant at once. "a" is first asked to pause.
        assertEquals("preemptingPreviousOwner", activate("b"))
        assertLastCommand("pause", "ownerPreempted")

        // Only "a"'s ack of that pause makes "b" the owner and sends "b" a resume.
        ack(commands().last())
        assertLastCommand("resume", "ownerPreempted", "b")
        assertEquals("b", snapshot().ownerParticipantId)
    }

    @Test
    fun anOwnerThatUnregistersBeforeAckingItsPauseLeavesNoPreemptionBehind() {
        own("a")
        register("b")
        assertEquals("preemptingPreviousOwner", activate("b"))
        // Unregistering "a" drops the pending preemption, so "b"'s next request is granted
        // outright.
        call("unregisterParticipant", "a", 1, "e1")
        assertEquals("granted", activate("b"))
    }

    @Test
    fun activationWithoutAudioFocusIsRejected() {
        // Activation needs audio focus. When the focus request fails, the request is rejected and
        // no owner is set.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        register("a")
        assertEquals("rejected", activate("a"))
        assertNull(snapshot().ownerParticipantId)
    }

    @Test
    fun aStaleGenerationOrAMissingOrEmptyFieldIsRefused() {
        register("a")
        // Generation 2 against a registration at 1 is refused as staleGeneration. Empty or missing
        // fields instead come back as error replies with a code and message.
        assertEquals(CommandResult("staleGeneration"), call("requestActivation", state("a").copy(generation = 2)))
        assertEquals(listOf("invalid_participant", "participantId is required", null), reply("requestActivation", state("")))
        assertEquals(listOf("invalid_arguments", "engineEpoch is required", null), reply("requestActivation", state("a").copy(engineEpoch = null)))
        assertEquals(listOf("invalid_arguments", "participantId is required", null), reply("registerParticipant", PlaybackParticipantDescriptorMessage(generation = 1)))
    }

    @Test
    fun transientFocusLossPausesAndFocusBackResumes() {
        own("a")
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertLastCommand("pause", "systemInterruption")

        ack(commands().last())
        focusChange(AudioManager.AUDIOFOCUS_GAIN)
        // Regaining focus does not resume at once; only the pause is on record.
        assertEquals(1, commands().size)
        // The resume comes once 300 ms have passed on the worker.
        settle(300)
        assertLastCommand("resume", "systemInterruption")
    }

    @Test
    fun losingTheOutputPausesItsReturnResumesAndNoisePauses() {
        own("a")
        // Removing the headphones with notification makes the coordinator pause and attach a
        // route-transition ticket.
        shadowOf(audio).removeOutputDevice(headphones, true)
        settle()
        assertLastCommand("pause", "outputDisconnected")
        assertNotNull(commands().last().routeTransitionTicketId)

        ack(commands().last())
        shadowOf(audio).addOutputDevice(headphones, true)
        // Once the output is back, the resume follows after 250 ms with reason routeTransition.
        settle(250)
        assertLastCommand("resume", "routeTransition")

        // The resume is acked as playing before the noisy broadcast, which then pauses again as
        // outputDisconnected.
        ack(commands().last(), playing = true)
        app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        settle()
        assertLastCommand("pause", "outputDisconnected")
    }

    /** Paused by a lasting focus loss while the app went to the background. */
    private fun pausedInTheBackground() {
        own("a")
        // Starting first makes the later ON_STOP a real move to the background.
        process(Lifecycle.Event.ON_START)
        focusChange(AudioManager.AUDIOFOCUS_LOSS)
        assertLastCommand("pause", "systemInterruption")
        process(Lifecycle.Event.ON_STOP)
        // Dart reports the pause without its media context.
        call("reportParticipantState", state("a", playing = false, context = null))
        ack(commands().last())
    }

    @Test
    fun backInTheForegroundWithFocusResumesAndAnUnansweredResumeTurnsToFeedback() {
        pausedInTheBackground()
        // Focus is regained while in the background. Coming to the foreground then sends a resume.
        focusChange(AudioManager.AUDIOFOCUS_GAIN)
        process(Lifecycle.Event.ON_START)
        assertLastCommand("resume", "foregroundReactivation")

        // When that resume goes unacked for 8 s, the coordinator turns to feedback asking for a
        // manual resume.
        settle(8000)
        assertLastCommand("feedback", "foregroundRecoveryManualRequiredParticipantTimeout")
    }

    @Test
    fun backInTheForegroundWithoutFocusAsksForAManualResume() {
        pausedInTheBackground()
        // Without regained focus, the return to the foreground asks for a manual resume at once,
        // with reason activation failed.
        process(Lifecycle.Event.ON_START)
        assertLastCommand("feedback", "foregroundRecoveryManualRequiredActivationFailed")
    }

    @Test
    fun synchronizeReplaysTheUnsettledCommandsUntilTheyExpire() {
        own("a")
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        val pause = commands().single()
        // Synchronizing from 0 resends the unacked pause and reports a base one below its
        // sequence, so the replay starts with it.
        val replayed = call("synchronize", 0) as PlaybackSessionSnapshotMessage
        assertEquals(pause.eventSequence!! - 1, replayed.replayBaseSequence)
        assertEquals(listOf(pause, pause), commands())

        // After 3 s the pause is no longer replayed. The base moves up to its sequence and no
        // third copy is sent.
        settle(3000)
        assertEquals(pause.eventSequence, (call("synchronize", 0) as PlaybackSessionSnapshotMessage).replayBaseSequence)
        assertEquals(2, commands().size)
    }

    @Test
    fun aRejectedAcknowledgementReportsARecoveryFailure() {
        own("a")
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        // A rejected ack carrying an error code produces one error-level diagnostic in the
        // recoveryFailure phase, with the code as its detail.
        ack(commands().last(), accepted = false, errorCode = "decoder_busy")
        val failure = diagnostics().single()
        assertEquals(listOf("error", "recoveryFailure", "commandAcknowledgementRejected", "decoder_busy"),
            listOf(failure.level, failure.phase, failure.reason, failure.detail))
    }

    @Test
    fun aShadowParticipantGetsDiagnosticsInsteadOfCommands() {
        // A participant registered in shadow mode gets no commands. The decision the coordinator
        // would have made is reported as a diagnostic with detail "type:context".
        own("s", shadowMode = true)
        focusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertTrue(commands().isEmpty())
        val decision = diagnostics().single()
        assertEquals(listOf("shadowDecision", "s", "pause:m-s"), listOf(decision.phase, decision.selectedParticipantId, decision.detail))
    }

    @Test
    fun aUserStopReleasesTheOwnerAndARemotePauseTwoMinutesLater() {
        own("a")
        // A user stop releases ownership at once.
        call("reportUserStopped", "a", 1, "e1")
        assertNull(snapshot().ownerParticipantId)

        assertEquals("granted", activate("a"))
        // A remote pause releases ownership only after two minutes. At 119 s the owner is still
        // set, and one more second clears it.
        call("reportRemoteUserPaused", "a", 1, "e1")
        settle(119_000)
        assertEquals("a", snapshot().ownerParticipantId)
        settle(1_000)
        assertNull(snapshot().ownerParticipantId)
    }
}
