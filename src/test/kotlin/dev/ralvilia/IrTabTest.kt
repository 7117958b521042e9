/*
 * Drives the Infrared tab through Compose test APIs under Robolectric. It uses the real
 * RemoteDatabase, the bundled profile assets and catalog, and ShadowConsumerIrManager, which
 * records each transmission in sent. The helpers chain: show composes IrScreen; node and tap wait
 * for text while idling the main looper so database work can finish; answer plays a picker or
 * scanner for activities started for a result; frame builds the Sent value an encoder's first
 * frame should produce. setUp clears the shadow's record and tearDown resets the database, so each
 * test starts with no remotes and no sends.
 */
package dev.ralvilia

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ralvilia.ShadowConsumerIrManager.Sent
import dev.ralvilia.ir.Encoders
import dev.ralvilia.ir.LgAc
import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.Protocol
import dev.ralvilia.ir.RemoteProfile
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Infrared tab driven as a person uses it, over the real database, the bundled profiles and
 * catalog, and ConsumerIrManager's shadow, which records what reaches the emitter.
 */
@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowConsumerIrManager::class])
class IrTabTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The compose rule's activity serves as the Context for the database, assets and strings.
     */
    private val context get() = rule.activity
    /**
     * Resolved on first use inside a test, when rule.activity exists.
     */
    private val dao by lazy { RemoteDatabase.get(context).remotes() }
    /**
     * The shadow's shared list, which fills as the screen transmits, so later reads see later
     * sends.
     */
    private val sent = ShadowConsumerIrManager.sent

    @Before
    fun setUp() = ShadowConsumerIrManager.reset()

    @After
    fun tearDown() = resetRemoteDatabase()

    /**
     * Decodes a bundled profile from assets/profiles and fails the test if it is invalid.
     */
    private fun seed(name: String): RemoteProfile =
        ProfileCodec.decode(context.assets.open("profiles/$name.json").reader().readText()).getOrThrow()

    private fun show(requested: String? = null) = rule.setContent {
        RalviLiaTheme { IrScreen(ConsumerIrTransmitter(LocalContext.current), requestedRemoteId = requested) }
    }

    private fun text(res: Int, vararg args: Any): String = context.getString(res, *args)

    /** Waits with the main looper running, where the screen's database reads and writes resume. */
    private fun await(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // Running queued main-looper work on each poll lets continuations posted to the main
        // thread go ahead.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun node(text: String): SemanticsNodeInteraction {
        await { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithText(text)
    }

    /**
     * Returns NaN when the text is not shown. Any comparison with NaN is false, so an await on
     * positions keeps polling until both cards are on screen.
     */
    private fun top(text: String): Float =
        rule.onAllNodesWithText(text).fetchSemanticsNodes().firstOrNull()?.positionInRoot?.y ?: Float.NaN

    /**
     * Scrolls first because the node may sit outside the visible part of a scrolling list.
     */
    private fun tap(text: String) = node(text).performScrollTo().performClick()

    /**
     * Waits for at least count sends, since a held key may keep adding more.
     */
    private fun awaitSent(count: Int) = await { sent.size >= count }

    /**
     * Takes only the first frame, so comparisons check the initial press and not its repeats.
     */
    private fun frame(protocol: Protocol, address: Int, command: Int) =
        Encoders.encode(protocol, address, command).first.let { Sent(it.carrierHz, it.timings) }

    /** Answers the activity the screen started for a result, as the picker or scanner would. */
    private fun answer(data: Intent): Intent {
        // Takes the intent the screen launched, delivers RESULT_OK with data on the UI thread, and
        // returns that intent so the test can check what was started.
        val started = shadowOf(context).nextStartedActivityForResult.intent
        rule.runOnUiThread { shadowOf(context).receiveResult(started, Activity.RESULT_OK, data) }
        return started
    }

    @Test
    fun savedRemoteOpensAndKeysReachTheEmitter() {
        runBlocking { dao.save(seed("lg_tv"), 1) }
        show()
        // The card is labelled with the name and the device type.
        tap("LG TV · TV")
        tap(text(R.string.power))
        awaitSent(1)
        assertEquals(frame(Protocol.NEC, 4, 8), sent[0])
        // Pressing a key stamps lastUsed past the 1 the remote was saved with.
        assertTrue(runBlocking { dao.find("lg-tv-nec")!!.lastUsed } > 1)

        // Holding a volume key repeats NEC's short burst until the finger lifts.
        val volume = node(text(R.string.volume_up)).performScrollTo()
        volume.performTouchInput { down(center) }
        // About 450 ms of holding covers a full frame plus several 110 ms repeat periods.
        Thread.sleep(450)
        volume.performTouchInput { up() }
        rule.waitForIdle()
        val held = sent.size
        // No new sends within 300 ms of lifting show that the repeats stopped.
        Thread.sleep(300)
        assertEquals(held, sent.size)
        assertEquals(frame(Protocol.NEC, 4, 2), sent[1])
        // held counts the POWER press, the volume frame and at least two repeats, and every send
        // after the second must be NEC's short repeat burst.
        assertTrue(held >= 4 && sent.drop(2).all { it == Sent(38000, listOf(8960, 2240, 560)) })
    }

    // A phone-sized window: the default one is too short for the wizard's brand list.
    @Config(qualifiers = "w411dp-h891dp")
    @Test
    fun wizardTestsPowerFromTheCatalogAndSaves() {
        show()
        await {
            // Tapping waits until Add remote is enabled, not merely shown.
            rule.onAllNodes(hasText(text(R.string.add_remote)) and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        tap(text(R.string.add_remote))
        tap(text(R.string.device_tv))
        tap("Samsung")
        tap("Samsung TV")
        tap(text(R.string.test_power))
        awaitSent(1)
        // The catalog's Samsung TV sends Samsung32 address 7, command 2 as its power test.
        assertEquals(frame(Protocol.SAMSUNG32, 7, 2), sent[0])
        tap(text(R.string.yes))
        // After yes, the opened remote's numbers section shows, and the profile is stored under
        // samsung-tv-32.
        node(text(R.string.ir_numbers))
        assertEquals("Samsung TV", runBlocking { dao.findFull("samsung-tv-32") }!!.name)
    }

    @Test
    fun importsAProntoFileAfterItsPreview() {
        val bad = File(context.cacheDir, "bad.txt").apply { writeText("not a remote") }
        val pronto = File(context.cacheDir, "hall.txt").apply { writeText("0000 006D 0000 0002 0157 00AC 0015 0689") }
        show()
        tap(text(R.string.import_profile))
        // Import opens the document picker; a file that is neither a profile nor Pronto brings up
        // the invalid message.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(Intent().setData(Uri.fromFile(bad))).action)
        node(text(R.string.invalid_profile))
        tap(text(R.string.import_profile))
        answer(Intent().setData(Uri.fromFile(pronto)))
        // The preview shows the default imported name, brand Imported and one button.
        node(text(R.string.profile_preview, text(R.string.imported_remote), "Imported", 1))
        rule.onNodeWithText(text(R.string.save)).performClick()
        tap(text(R.string.power))
        awaitSent(1)
        // The saved button sends the carrier and timings exactly as ProfileCodec.pronto produced
        // them.
        assertEquals(Sent(38029, listOf(9019, 4523, 552, 43993)), sent[0])
    }

    @Test
    fun qrImportOpensTheLgPanelWhichSendsAndSharesAsQr() {
        show()
        tap(text(R.string.import_profile_qr))
        // The scanner's answer carries the profile JSON in its value extra.
        val scan = answer(Intent().putExtra("value", ProfileCodec.encode(seed("lg_ac"))))
        // The scan request targets ScanActivity in PROFILE mode.
        assertEquals(ScanActivity::class.java.name to "PROFILE", scan.component!!.className to scan.getStringExtra("mode"))
        node(text(R.string.profile_preview, "LG air conditioner", "LG", 1))
        rule.onNodeWithText(text(R.string.save)).performClick()
        // The LG panel's apply sends two frames, matching the two codes LgAc.commands gives with
        // no previous state.
        tap(text(R.string.ac_apply))
        awaitSent(2)
        assertEquals(listOf(0x095, 0x1315).map { LgAc.frame(it).let { f -> Sent(f.carrierHz, f.timings) } }, sent.toList())
        node(text(R.string.ac_last_sent))

        tap(text(R.string.share_profile_qr))
        // This profile fits one QR frame, so the progress reads 1 of 1 before the image appears.
        node(text(R.string.profile_qr_progress, 1, 1))
        await {
            rule.onAllNodesWithContentDescription(text(R.string.profile_qr_image)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun requestedAcRemotesSendTheirPresetKeys() {
        runBlocking {
            dao.save(seed("unionaire_artify"), 1)
            dao.save(seed("generic_ac"), 2)
        }
        // Snapshot state, so that changing the request recomposes IrScreen with it.
        var requested by mutableStateOf<String?>("unionaire-artify")
        rule.setContent {
            RalviLiaTheme {
                // onRequestedRemoteConsumed clears the request once it is handled, so setting it
                // again later is a fresh change.
                IrScreen(
                    ConsumerIrTransmitter(LocalContext.current),
                    requestedRemoteId = requested,
                    onRequestedRemoteConsumed = { requested = null },
                )
            }
        }
        // The requested id opens the Unionaire panel directly, and the panel shows its hint.
        node(text(R.string.ac_unionaire_hint))
        tap(text(R.string.ac_apply))
        awaitSent(1)
        // The Unionaire apply sends NEC address 0x31, command 5.
        assertEquals(frame(Protocol.NEC, 0x31, 5), sent[0])

        // A second request switches to the catalog AC remote, whose preset button shows
        // COOL_AUTO_24 as Cool Auto 24.
        rule.runOnIdle { requested = "generic-ac-catalog" }
        tap(text(R.string.catalog_ac_send_preset) + " · Cool Auto 24")
        awaitSent(2)
        assertEquals(frame(Protocol.NEC, 0x40, 0x11), sent[1])
    }

    @Test
    fun savedRemotesReorderRenameAndDelete() {
        runBlocking {
            // Saved with lastUsed 1, 2 and 3 under lowercase ids.
            listOf("Alpha", "Beta", "Gamma").forEachIndexed { i, name ->
                dao.save(seed("lg_tv").copy(id = name.lowercase(), name = name), i + 1L)
            }
        }
        show()
        // Manual sort shows a move-down control on each of the three cards.
        tap(text(R.string.sort_manual))
        await { rule.onAllNodesWithText(text(R.string.move_down)).fetchSemanticsNodes().size == 3 }
        // Moving the first card down swaps alpha and beta in the database.
        rule.onAllNodesWithText(text(R.string.move_down))[0].performScrollTo().performClick()
        await { runBlocking { dao.ordered().map { it.id } } == listOf("beta", "alpha", "gamma") }
        // The list follows the database once its query is invalidated and read again.
        await { top("Beta · TV") < top("Alpha · TV") }

        // Beta is now first, so the first edit button opens it, and its name field is replaced
        // with Kitchen.
        rule.onAllNodesWithContentDescription(text(R.string.edit_remote))[0].performScrollTo().performClick()
        node("Beta")
        rule.onNode(hasSetTextAction()).performTextReplacement("Kitchen")
        rule.onNodeWithText(text(R.string.save)).performClick()
        node("Kitchen · TV")

        // The first card is now Kitchen (id beta), and deleting it leaves alpha and gamma.
        rule.onAllNodesWithContentDescription(text(R.string.edit_remote))[0].performScrollTo().performClick()
        node(text(R.string.delete)).performClick()
        await { runBlocking { dao.ordered().map { it.id } } == listOf("alpha", "gamma") }
    }

    @Test
    fun emitterTestBurstsUntilStopped() {
        // The emitter panel alone, wrapped in HubPage.
        rule.setContent { RalviLiaTheme { HubPage { IrEmitterPanel(ConsumerIrTransmitter(LocalContext.current)) } } }
        tap(text(R.string.emitter_test))
        // The panel shows a carrier range of 30000 to 60000 Hz.
        node(text(R.string.carrier_range, 30_000, 60_000))
        tap(text(R.string.test_emitter))
        // Two sends show that the test repeats rather than firing once.
        awaitSent(2)
        tap(text(R.string.stop))
        await { rule.onAllNodes(hasText(text(R.string.test_emitter)) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        val stopped = sent.size
        Thread.sleep(300)
        assertEquals(stopped, sent.size)
        // Every test burst is the same 38 kHz 8000/4000/8000 pattern.
        assertTrue(sent.all { it == Sent(38000, listOf(8000, 4000, 8000)) })
    }
}
