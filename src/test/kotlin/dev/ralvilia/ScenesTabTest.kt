/*
 * Drives ScenesScreen inside a FragmentActivity compose rule the way a user would, by tapping
 * labelled nodes and typing into fields, then checks the scenes saved in RemoteDatabase, the
 * frames kept by the IR shadow, the entries in recorded and the lines appended to the TV and
 * helper logs. setUp clears the database, saves the Roku device to a fresh DataStore and the LG TV
 * profile to the remotes table, and notes each log's current length, so logged only sees what this
 * test wrote. show composes the screen with a RiskGate that protects scenes only when
 * protectScenes is set, and with a recorder that appends to recorded. Every wait goes through
 * await, which idles the main looper on each poll.
 */
package dev.ralvilia

import android.app.KeyguardManager
import android.os.Looper
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelStore
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ralvilia.ShadowConsumerIrManager.Sent
import dev.ralvilia.data.RiskAction
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneStep
import dev.ralvilia.data.StepKind
import dev.ralvilia.ir.Encoders
import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.Protocol
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.PairingCard
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import dev.ralvilia.tv.WifiTvProtocol
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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

/**
 * The Scenes tab driven as a person uses it, over the real database, the IR emitter's shadow, the TV
 * stand-in at 10.77.0.3 and the computer helper stand-in at 10.77.0.2 (`stubs/netns.sh up`); what
 * reached the TV and the computer is read back from their logs under stubs/run/.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowConsumerIrManager::class], qualifiers = "w411dp-h2400dp")
class ScenesTabTest {
    @get:Rule val compose = createAndroidComposeRule<FragmentActivity>()
    @get:Rule val temp = TemporaryFolder()

    private val activity get() = compose.activity
    private val scenes get() = RemoteDatabase.get(activity).scenes()
    private val root = projectRoot
    private val tvLog = File(root, "stubs/run/tv/tv.log")
    private val actions = File(root, "stubs/run/helper/actions.log")
    /**
     * Byte length of each log at setUp, 0 if it did not exist yet; logged searches only past it.
     */
    private val marks = mutableMapOf<File, Long>()
    /**
     * Every ViewModelStore made by newModel lands here and is cleared in tearDown before the
     * database reset.
     */
    private val stores = mutableListOf<ViewModelStore>()
    /**
     * A concurrent list, written by the recorder callback during scene runs and read by the
     * assertions.
     */
    private val recorded = CopyOnWriteArrayList<String>()
    /**
     * Compose state, so changing it recomposes the shown screen without another show call, as the
     * favourites test does.
     */
    private val favoritesOnly = mutableStateOf(false)
    private val roku = WifiTvDevice("tv-roku", "Den Roku", "10.77.0.3", 8060, WifiTvProtocol.ROKU_ECP)
    private lateinit var tvStore: WifiTvStore
    private var protectScenes = false

    @Before
    fun setUp() {
        SoftwareKeystore.install()
        ShadowConsumerIrManager.reset()
        val app = activity.applicationContext
        // Room refuses clearAllTables on the main thread, so it runs on a worker thread and join
        // waits for it to finish.
        thread { RemoteDatabase.get(app).clearAllTables() }.join()
        tvStore = WifiTvStore(PreferenceDataStoreFactory.create { File(temp.root, "wifi_tv.preferences_pb") })
        runBlocking { tvStore.save(roku) }
        // The LG TV remote, saved as the IR tab saves it.
        val lgTv = ProfileCodec.decode(activity.assets.open("profiles/lg_tv.json").reader().readText()).getOrThrow()
        runBlocking { RemoteDatabase.get(app).remotes().save(lgTv, 1) }
        listOf(tvLog, actions).forEach { marks[it] = if (it.exists()) it.length() else 0L }
    }

    @After
    fun tearDown() {
        stores.forEach(ViewModelStore::clear)
        resetRemoteDatabase()
    }

    private fun text(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /**
     * Each poll idles the main looper so posted work runs before check; a timeout or failure is
     * rethrown as an AssertionError carrying what as its message.
     */
    private fun await(timeoutMs: Long = 10_000, what: String = "", check: () -> Boolean) = try {
        compose.waitUntil(timeoutMs) {
            shadowOf(Looper.getMainLooper()).idle()
            check()
        }
    } catch (e: Throwable) {
        throw AssertionError(what, e)
    }

    /**
     * Waits until more than index nodes carry the text, then scrolls to the one at that 0-based
     * index and returns it.
     */
    private fun node(value: String, index: Int = 0): SemanticsNodeInteraction {
        await(what = "no \"$value\" on screen") { compose.onAllNodesWithText(value).fetchSemanticsNodes().size > index }
        return compose.onAllNodesWithText(value)[index].performScrollTo()
    }

    private fun tap(id: Int, index: Int = 0) = node(text(id), index).performClick()

    private fun tap(value: String) = node(value).performClick()

    /**
     * Finds the node that takes text input and shows the label string.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(text(label))).performScrollTo()

    private fun saved(): List<Scene> = runBlocking { scenes.all().map { it.scene() } }

    // The mark is a byte offset, so the log is cut as bytes before it is read as text.
    private fun logged(file: File, line: String) = await(what = "$line not in $file") {
        // For example, a mark of 100 with a log now 130 bytes long decodes only the last 30 bytes,
        // so lines from earlier tests cannot match.
        file.exists() && file.readBytes().let { line in String(it, marks.getValue(file).toInt(), it.size - marks.getValue(file).toInt()) }
    }

    private fun newModel() = newDesktopModel(activity, stores)

    private fun show(desktop: DesktopViewModel = newModel()) = compose.setContent {
        val scope = rememberCoroutineScope()
        // remember keeps one gate across recompositions; its lambda reads protectScenes, so the
        // flag has to be set before the gate is asked.
        val gate = remember { RiskGate(activity, scope) { if (protectScenes) setOf(RiskAction.SCENES) else emptySet() } }
        CompositionLocalProvider(
            LocalRiskGate provides gate,
            LocalActionRecorder provides { type, target, ok -> recorded += "$type $target $ok" },
        ) {
            RalviLiaTheme {
                ScenesScreen(ConsumerIrTransmitter(activity), desktop, favoritesOnly.value, tvStore, WifiTvClient())
            }
        }
    }

    private fun seed(vararg scene: Scene) = runBlocking { scene.forEach { scenes.save(SceneRow.from(it)) } }

    @Test
    fun createsAndEditsAScene() {
        show()
        tap(R.string.new_scene)
        // Save starts disabled while the form is empty.
        node(text(R.string.save)).assertIsNotEnabled()
        field(R.string.name).performTextInput("Evening")
        // A name alone is not enough: a scene needs a step.
        node(text(R.string.save)).assertIsNotEnabled()
        tap(R.string.step_target)
        tap("LG TV")
        tap(R.string.step_command)
        tap("POWER")
        field(R.string.step_delay).performTextReplacement("40000")
        // A 40000 ms delay keeps Add step disabled; the 250 typed next enables it.
        node(text(R.string.add_step)).assertIsNotEnabled()
        field(R.string.step_delay).performTextReplacement("250")
        tap(R.string.add_step)
        tap(R.string.infrared)
        tap(R.string.wait_step)
        field(R.string.step_delay).performTextReplacement("1000")
        tap(R.string.add_step)
        tap(R.string.favorite)
        // The wait moves in front of the IR step.
        tap(R.string.move_up, 1)
        tap(R.string.save)
        await(what = "the scene was not saved") { saved().isNotEmpty() }
        val scene = saved().single()
        assertEquals("Evening", scene.name)
        assertTrue(scene.favorite)
        // The wait keeps an empty target and command, and the IR step's target is the id of the LG
        // TV profile saved in setUp.
        assertEquals(
            listOf(SceneStep(StepKind.WAIT, delayMs = 1000), SceneStep(StepKind.IR, "lg-tv-nec", "POWER", 250)),
            scene.steps,
        )

        tap(R.string.edit)
        field(R.string.name).performTextReplacement("Evening TV")
        // The first Delete belongs to the first step, the wait, so only the IR step remains.
        tap(R.string.delete)
        tap(R.string.save)
        await(what = "the edit was not saved") { saved().single().name == "Evening TV" }
        // The id is unchanged, so the edit updated the existing row instead of adding a second
        // one.
        assertEquals(listOf(scene.id), saved().map { it.id })
        assertEquals(listOf(SceneStep(StepKind.IR, "lg-tv-nec", "POWER", 250)), saved().single().steps)
    }

    @Test
    fun runsASceneOnEveryDeviceBehindTheRiskGate() {
        val desktop = newModel()
        // Pairs with the card read from stubs/run/helper/pairing.json, then waits up to 20 s for
        // the connection to report Online.
        desktop.pair(PairingCard.parse(File(root, "stubs/run/helper/pairing.json").readText().trim()).getOrThrow())
        await(20_000, "the helper stand-in did not come online") { desktop.connection.value is ConnectionState.Online }
        // The paired computer is saved from the main thread, so the wait keeps the main looper running.
        await(what = "the paired computer was not saved") { runBlocking { desktop.computers.first() }.isNotEmpty() }
        val pc = runBlocking { desktop.computers.first() }.single()
        // Movie reaches every kind; only the step for the unsaved TV "gone" can fail, and it
        // continues on error. Long is a 30 s wait, used below to test cancelling.
        seed(
            Scene(
                "movie",
                "Movie",
                steps = listOf(
                    SceneStep(StepKind.IR, "lg-tv-nec", "POWER"),
                    SceneStep(StepKind.TV, "gone", "POWER", continueOnError = true),
                    SceneStep(StepKind.TV, roku.id, "HDMI_3"),
                    SceneStep(StepKind.COMPUTER, pc.id, "present.cmd:prev"),
                    SceneStep(StepKind.WAKE, pc.id),
                    SceneStep(StepKind.WAIT),
                ),
            ),
            Scene("long", "Long", steps = listOf(SceneStep(StepKind.WAIT, delayMs = 30_000))),
        )
        // Protection on, a secure keyguard and a fresh prompt shadow, all set before show so the
        // gate asks for an unlock.
        protectScenes = true
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        ShadowBiometricPrompt.reset()
        show(desktop)
        // Rows sort by name: Long, then Movie.
        tap(R.string.scene_run, 1)
        await(what = "no device-lock prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertTrue("sent before the unlock", ShadowConsumerIrManager.sent.isEmpty())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The result text is formatted with 5 and 1: five of Movie's six steps succeed and the
        // gone TV step fails.
        node(text(R.string.scene_result, 5, 1))

        val power = Encoders.encode(Protocol.NEC, 4, 8).first
        assertEquals(listOf(Sent(power.carrierHz, power.timings)), ShadowConsumerIrManager.sent.toList())
        logged(tvLog, "key InputHDMI3 (roku keypress)")
        logged(actions, "present.cmd {\"cmd\":\"prev\"}")
        // The wake packet targets the first of the computer's comma-separated MAC addresses.
        logged(actions, "wake ${pc.macs.split(',').first().trim()}")
        // containsAll lets recorded hold further entries beyond these four.
        assertTrue(recorded.toString(), recorded.containsAll(listOf("ir.press LG TV true", "tv.press gone:POWER false", "tv.press tv-roku:HDMI_3 true", "wake ${pc.name} true")))

        // While one scene runs, no other starts; Cancel stops it without a result.
        tap(R.string.scene_run, 0)
        // Long's 30 s wait keeps it running, so Cancel shows and both Run buttons stay disabled
        // while it lasts.
        node(text(R.string.cancel))
        node(text(R.string.scene_run), 0).assertIsNotEnabled()
        node(text(R.string.scene_run), 1).assertIsNotEnabled()
        tap(R.string.cancel)
        await(what = "Cancel did not stop the run") { compose.onAllNodesWithText(text(R.string.cancel)).fetchSemanticsNodes().isEmpty() }
        node(text(R.string.scene_run), 1).assertIsEnabled()
        assertTrue(compose.onAllNodesWithText(text(R.string.scene_result, 5, 1)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun deletesScenesShowsFavoritesAndAddsATemplate() {
        seed(
            Scene("fav", "Fav", favorite = true, steps = listOf(SceneStep(StepKind.WAIT))),
            Scene("plain", "Plain", steps = listOf(SceneStep(StepKind.WAIT))),
        )
        // Set before show, so the first frame already lists favourites only.
        favoritesOnly.value = true
        show()
        node("Fav")
        await(what = "a scene that is not a favourite is listed") { compose.onAllNodesWithText("Plain").fetchSemanticsNodes().isEmpty() }
        // The New scene button is hidden while only favourites are listed.
        assertTrue(compose.onAllNodesWithText(text(R.string.new_scene)).fetchSemanticsNodes().isEmpty())

        favoritesOnly.value = false
        node("Plain")
        // Fav sorts first; in its editor the last Delete is the scene's own, after the step's.
        tap(R.string.edit, 0)
        tap(R.string.delete, 1)
        await(what = "the scene was not deleted") { saved().map { it.id } == listOf("plain") }
        favoritesOnly.value = true
        // With Fav deleted, the favourites view shows its empty message.
        node(text(R.string.scene_favorites_empty))

        favoritesOnly.value = false
        // Movie Night is the first template.
        tap(R.string.voice_macro_add)
        await(what = "the template was not added") { saved().any { it.id == "macro-movie-night" } }
        // WAIT's empty target and command leave two spaces in its line, "WAIT  ".
        assertEquals(
            listOf("IR lg-tv-nec POWER", "TV tv-roku POWER", "WAIT  ", "TV tv-roku HDMI_1"),
            saved().first { it.id == "macro-movie-night" }.steps.map { "${it.kind} ${it.targetId} ${it.command}" },
        )
        node(text(R.string.voice_macro_added))
    }
}
