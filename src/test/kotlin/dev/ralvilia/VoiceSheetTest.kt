package dev.ralvilia

import android.Manifest
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelStore
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ralvilia.data.RiskAction
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneStep
import dev.ralvilia.data.StepKind
import dev.ralvilia.data.VoiceAction
import dev.ralvilia.data.VoiceCommandParser
import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.PairingCard
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import dev.ralvilia.tv.WifiTvProtocol
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * Voice commands typed, tapped or spoken into [VoiceControlSheet], one test per action kind. The
 * sheet's text goes the root's way (parse, risk gate, dispatch, notice) to the real devices: the TV
 * stand-in at 10.77.0.3 and the computer helper stand-in at 10.77.0.2 (`stubs/netns.sh up`), whose
 * logs show what arrived, and the IR emitter's shadow.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowConsumerIrManager::class], qualifiers = "w411dp-h2400dp")
class VoiceSheetTest {
    /**
     * The host activity; open sets the sheet as its content.
     */
    @get:Rule val compose = createAndroidComposeRule<FragmentActivity>()
    @get:Rule val temp = TemporaryFolder()
    /**
     * A getter, because the rule's activity exists only once the rule has started.
     */
    private val activity get() = compose.activity
    private val root = projectRoot
    private val tvLog = File(root, "stubs/run/tv/tv.log")
    private val pcLog = File(root, "stubs/run/helper/actions.log")
    /**
     * The byte length of each log at setUp; newLog reads only what lies past it.
     */
    private val marks = HashMap<File, Long>()
    /**
     * Filled by newModel, so tearDown can clear every model's store and end its view models.
     */
    private val stores = mutableListOf<ViewModelStore>()

    private val roku = WifiTvDevice("voice-roku", "Voice Roku", TV_HOST, 8060, WifiTvProtocol.ROKU_ECP, TV_MAC)
    /**
     * A Compose state, so the sheet recomposes when runVoiceAction sets the outcome; await also
     * puts it in failure messages.
     */
    private val notice = mutableStateOf<String?>(null)
    /**
     * Device names passed to onSwitchDevice.
     */
    private val switched = mutableListOf<String>()
    private lateinit var history: ActionHistory

    @Before
    fun setUp() {
        // Adds the software AndroidKeyStore once per JVM, before anything asks for keys.
        SoftwareKeystore.install()
        ShadowConsumerIrManager.reset()
        // The database is a process-wide singleton, so each test starts from empty tables.
        val app = activity.applicationContext
        // Run on a worker thread and joined, so the tables are empty before the test goes on; Room
        // refuses database work on the main thread, where the test runs.
        thread { RemoteDatabase.get(app).clearAllTables() }.join()
        history = ActionHistory(activity)
        // A missing log counts as length 0, so everything written to it later counts as new.
        listOf(tvLog, pcLog).forEach { marks[it] = if (it.exists()) it.length() else 0L }
    }

    @After
    fun tearDown() {
        // Clears each store, which clears the view models created during the test.
        stores.forEach(ViewModelStore::clear)
    }

    /**
     * Shows the sheet over these devices. Its submissions go as the root's handleVoiceSubmit
     * sends them: parsed, gated (scenes as SCENES, app launches that may reach the computer as
     * COMMANDS) and dispatched, with the outcome as the sheet's notice.
     */
    private fun open(
        preferred: SwitcherKind,
        remotes: List<RemoteProfile> = emptyList(),
        tvs: List<WifiTvDevice> = emptyList(),
        model: DesktopViewModel = newModel(),
        scenes: List<Scene> = emptyList(),
        protect: Set<RiskAction> = emptySet(),
    ) {
        val app = activity.applicationContext
        val transmitter = ConsumerIrTransmitter(app)
        val client = WifiTvClient()
        // Each test has its own preferences file in the temporary folder, so saved TVs do not
        // carry over between tests.
        val tvStore = WifiTvStore(PreferenceDataStoreFactory.create { File(temp.root, "wifi_tv.preferences_pb") })
        runBlocking { tvs.forEach { tvStore.save(it) } }
        // Waits at most 5 s for the model's first computer list; paired has already waited until
        // the computer is saved.
        val computers = runBlocking { withTimeout(5_000) { model.computers.first() } }
        // Null when the model is not connected, which leaves no computer active and marks the
        // context offline.
        val online = model.connection.value as? ConnectionState.Online
        // Adapts history.record to the dispatcher's suspend callback.
        val record: suspend (String, String, Boolean) -> Unit = { type, target, sent -> history.record(type, target, sent) }
        // Real senders: IR goes through ConsumerIrTransmitter, which the IR shadow records.
        // Computer frames go through the model. The scene runner's recorder is not suspend, so it
        // blocks on history with runBlocking.
        val dispatcher = VoiceActionDispatcher(
            sendIr = VoiceActionDispatcher.defaultIrSender(transmitter, record),
            wifiTvClient = client,
            sendPcFrame = { frame -> model.send(frame) },
            requestPcFrame = { frame -> model.request(frame) },
            wakePc = { row -> wakeComputer(model, row) },
            runScene = { scene ->
                runVoiceScene(
                    app, scene, transmitter, model, tvStore, client, LinkedHashMap(), { type, target, sent ->
                        runBlocking { history.record(type, target, sent) }
                    }, mutableStateOf(remotes), mutableStateOf(computers), RemoteDatabase.get(app),
                )
            },
            onSwitchDevice = { device -> switched += device.name },
            recordAction = record,
        )
        // The device list the sheet shows; the first one marked active gives the sheet's current
        // device name.
        val devices = UniversalSwitchers.buildDevices(
            remotes, remotes.firstOrNull()?.id, tvs, tvs.firstOrNull()?.id, computers, online?.peer?.id, preferred,
        )
        compose.setContent {
            val scope = rememberCoroutineScope()
            // remember keeps one gate across recompositions, and the lambda hands it the protect
            // set.
            val gate = remember { RiskGate(activity, scope) { protect } }
            RalviLiaTheme {
                VoiceControlSheet(devices, devices.firstOrNull { it.active }?.name, notice.value, {}, {}, { text ->
                    val action = VoiceCommandParser.parse(text)
                    // Rebuilt from the open arguments on every submission.
                    val ctx = VoiceDispatchContext(
                        remotes, remotes.firstOrNull()?.id, tvs, tvs.firstOrNull()?.id, computers, online?.peer?.id,
                        online != null, scenes, preferred,
                    )
                    // Launched on the composition's scope, so the dispatch runs later on the main
                    // looper; this is why the tests wait with await rather than asserting at once.
                    val execute = { scope.launch { activity.runVoiceAction(dispatcher, action, ctx, notice) }; Unit }
                    when {
                        // Scenes are checked first, so they are gated only as SCENES, never as
                        // COMMANDS.
                        action is VoiceAction.RunScene -> gate.request(RiskAction.SCENES, execute)
                        // Only app launches that may reach the online computer are held for
                        // COMMANDS; everything else runs at once.
                        VoiceActionDispatcher.requiresPcCommandGate(action, ctx) -> gate.request(RiskAction.COMMANDS, execute)
                        else -> execute()
                    }
                }, {})
            }
        }
    }

    private fun say(phrase: String) {
        // Replaces whatever the field held, so a phrase never adds to the one before.
        compose.onNode(hasSetTextAction()).performTextReplacement(phrase)
        tap(R.string.voice_run_command)
    }

    /**
     * Scrolls the node into view before clicking it.
     */
    private fun tap(id: Int) = compose.onNodeWithText(activity.getString(id)).performScrollTo().performClick()

    // Waits with the main looper running, since the dispatch and the view model resume on it.
    private fun await(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) = try {
        // Each poll drains the main looper before checking, so queued coroutines get to run;
        // waitUntil keeps polling until the condition holds or timeoutMs passes.
        compose.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }
    } catch (e: Throwable) {
        // On timeout the error carries the current notice and the new text of both logs.
        throw AssertionError("$what; notice: ${notice.value}; TV log: ${newLog(tvLog)}; PC log: ${newLog(pcLog)}", e)
    }

    // The logs are shared and grow while a test runs; only what came after the test's mark counts.
    private fun newLog(file: File): String = if (!file.exists()) "" else file.readBytes().let { bytes ->
        val from = marks.getValue(file).toInt().coerceAtMost(bytes.size)
        // Example: with a mark of 100 and a file now 130 bytes long, the last 30 bytes are
        // returned. If the file is shorter than the mark, from is clamped to its size and the
        // result is empty.
        String(bytes, from, bytes.size - from)
    }

    /**
     * Passes only when one new line holds every part, not when the parts are spread over several
     * lines.
     */
    private fun awaitLog(file: File, vararg parts: String) =
        await("expected ${parts.toList()} in ${file.name}") { newLog(file).lines().any { line -> parts.all { it in line } } }

    /**
     * Formats the string resource with args, then waits for any node with exactly that text.
     */
    private fun awaitNotice(res: Int, vararg args: Any) = activity.getString(res, *args).let { text ->
        await("notice \"$text\"") { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Each history entry as "type target result", the form the tests compare against.
     */
    private fun recorded(): List<String> =
        runBlocking { history.records.first() }.map { "${it.type} ${it.target} ${it.result}" }

    private fun newModel() = newDesktopModel(activity, stores)

    private fun paired(): DesktopViewModel = newModel().also { model ->
        model.pair(PairingCard.parse(File(root, "stubs/run/helper/pairing.json").readText().trim()).getOrThrow())
        await("the helper did not come online", 20_000) { model.connection.value is ConnectionState.Online }
        await("the computer was not saved") { runBlocking { model.computers.first() }.isNotEmpty() }
    }

    /**
     * Loads a remote profile bundled in the app's assets; the notices name it "LG TV".
     */
    private fun lgTv(): RemoteProfile =
        ProfileCodec.decode(activity.assets.open("profiles/lg_tv.json").reader().readText()).getOrThrow()

    @Test
    fun aSampleChipTurnsTheTvUpAndIsRecorded() {
        open(SwitcherKind.WIFI_TV, tvs = listOf(roku))
        // A sample chip submits without typing anything.
        compose.onNodeWithText(activity.getString(R.string.voice_sample_volume_up)).performScrollTo().performClick()
        awaitNotice(R.string.voice_dispatch_sent, roku.name, "VOLUME_UP")
        awaitLog(tvLog, "key VolumeUp (roku keypress)")
        // The stand-in is shared with other tests, so the count of presses comes from the history.
        await("history") { recorded().count { it == "tv.press Voice Roku:VOLUME_UP queued" } == 3 }
        // The voice command itself is recorded against the Roku's name.
        assertTrue(recorded().toString(), "voice.cmd Voice Roku queued" in recorded())
    }

    @Test
    fun muteReachesTheTv() {
        open(SwitcherKind.WIFI_TV, tvs = listOf(roku))
        say("mute the tv")
        awaitLog(tvLog, "key VolumeMute (roku keypress)")
        awaitNotice(R.string.voice_dispatch_sent, roku.name, "MUTE")
    }

    @Test
    fun powerWakesTheTvAndTheComputer() {
        // Paired, then disconnected, so the computer row is saved but offline, and waking it is
        // still a valid command.
        val model = paired().apply { disconnect() }
        open(SwitcherKind.IR, tvs = listOf(roku), model = model)
        say("turn on the tv")
        awaitLog(tvLog, "wake $TV_MAC")
        say("wake up the pc")
        awaitLog(pcLog, " wake ")
    }

    @Test
    fun channelUpGoesOutThroughTheIrEmitter() {
        // IR is preferred and the LG remote is active, so the channel goes out through the
        // emitter.
        open(SwitcherKind.IR, remotes = listOf(lgTv()), tvs = listOf(roku))
        say("channel up")
        awaitNotice(R.string.voice_dispatch_sent, "LG TV", "CHANNEL_UP")
        // Exactly one transmit reached the IR shadow.
        assertEquals(1, ShadowConsumerIrManager.sent.size)
        await("history") { "ir.press LG TV queued" in recorded() }
    }

    @Test
    fun inputSwitchesOnTheActiveTv() {
        // The TV is preferred, so the input switch goes to the Roku even though an IR remote is
        // there.
        open(SwitcherKind.WIFI_TV, remotes = listOf(lgTv()), tvs = listOf(roku))
        say("switch to hdmi 2")
        awaitLog(tvLog, "key InputHDMI2 (roku keypress)")
        // The emitter stayed idle.
        assertTrue(ShadowConsumerIrManager.sent.isEmpty())
    }

    @Test
    fun mediaGoesToTheActiveComputer() {
        // The computer is preferred and connected, so "pause" reaches the helper as a play_pause
        // media command.
        open(SwitcherKind.COMPUTER, tvs = listOf(roku), model = paired())
        say("pause")
        awaitLog(pcLog, " media.cmd ", "play_pause")
    }

    @Test
    fun typedTextReachesTheTv() {
        open(SwitcherKind.WIFI_TV, tvs = listOf(roku))
        say("type hello")
        awaitLog(tvLog, "text \"o\" (roku keypress Lit_o)", "hello\"")
    }

    @Test
    fun searchOnTheComputerTypesAndSubmits() {
        open(SwitcherKind.WIFI_TV, tvs = listOf(roku), model = paired())
        say("search for cooking shows on the pc")
        awaitLog(pcLog, " key.text ", "cooking shows")
        awaitLog(pcLog, " key.press ", "enter")
        // A search named for the computer makes no TV presses at all.
        assertTrue(recorded().toString(), recorded().none { it.startsWith("tv.press") })
    }

    @Test
    fun appsLaunchOnTheTvAndAfterTheDeviceCheckOnTheComputer() {
        open(SwitcherKind.WIFI_TV, tvs = listOf(roku), model = paired())
        // A launch targeted at the Roku is not gated, so it runs at once.
        say("open youtube on the roku")
        awaitLog(tvLog, "launch 837 \"YouTube\"")
        await("the TV launch was not recorded") { recorded().any { it.startsWith("voice.cmd") } }
        // A secure device lets the gate show a biometric prompt; the reset clears any earlier
        // prompt.
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        ShadowBiometricPrompt.reset()
        // This launch targets the computer, so it is held for a device check.
        say("launch the text editor on the pc")
        await("no device check") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Only the TV launch has been dispatched while the check is open.
        assertEquals(recorded().toString(), 1, recorded().count { it.startsWith("voice.cmd") })
        // Passing the check lets the held launch reach the helper.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        awaitLog(pcLog, " app.launch ", "editor")
    }

    @Test
    fun aProtectedSceneRunsOnlyAfterTheDeviceCheck() {
        // One TV step pressing HOME on the Roku, so a run shows up in the TV log.
        val scene = Scene("voice-movie", "Movie Night", steps = listOf(SceneStep(StepKind.TV, roku.id, "HOME")))
        open(SwitcherKind.IR, tvs = listOf(roku), scenes = listOf(scene), protect = setOf(RiskAction.SCENES))
        say("run movie night")
        // Without a device lock the check cannot pass, so nothing runs.
        compose.waitForIdle()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(recorded().toString(), recorded().isEmpty())
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        ShadowBiometricPrompt.reset()
        // The field still holds the phrase, so tapping run again resubmits it.
        tap(R.string.voice_run_command)
        await("no device check") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        awaitLog(tvLog, "key Home (roku keypress)")
        // The notice names the scene, and the target part is "scene:" followed by its id.
        awaitNotice(R.string.voice_dispatch_sent, "Movie Night", "scene:voice-movie")
    }

    @Test
    fun switchingPicksTheNamedDevice() {
        open(SwitcherKind.IR, remotes = listOf(lgTv()), tvs = listOf(roku))
        say("use the roku")
        // A switch gets its own notice, naming the chosen device.
        awaitNotice(R.string.voice_dispatch_switched, roku.name)
        assertEquals(listOf(roku.name), switched)
    }

    @Test
    fun speechRunsTheHeardCommandAndUnknownOrEmptySpeechGetsItsNotice() {
        // The microphone permission and a registered recognition service let the sheet start
        // speech recognition under Robolectric.
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val service = ComponentName("dev.ralvilia.test", "dev.ralvilia.test.Recognizer")
        shadowOf(activity.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        open(SwitcherKind.WIFI_TV, tvs = listOf(roku))
        // Taps the mic, lets the sheet create its recognizer, then feeds the given candidates to
        // the newest one as results.
        fun hear(vararg heard: String) {
            tap(R.string.voice_mic_speak)
            compose.waitForIdle()
            val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*heard)) }
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
        }
        // Only blank candidates give the no-match notice.
        hear(" ", "")
        awaitNotice(R.string.voice_no_match)
        // Heard text that matches no rule gets the unrecognized notice.
        hear("what's the weather")
        awaitNotice(R.string.voice_dispatch_unrecognized)
        hear("volume down")
        awaitLog(tvLog, "key VolumeDown (roku keypress)")
        // The unrecognized phrase is recorded by its kind with a failed result.
        await("history") { "voice.cmd Unrecognized failed" in recorded() }
    }

    companion object {
        const val TV_HOST = "10.77.0.3"
        const val TV_MAC = "02:00:0a:4d:00:03"
    }
}
