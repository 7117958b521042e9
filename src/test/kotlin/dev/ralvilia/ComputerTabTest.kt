/*
 * Drives WifiScreen and DesktopViewModel through Compose under Robolectric against the computer
 * helper running in the test LAN. Each job is checked by what the helper wrote to its action log
 * or sent back. Each test builds a model with newDesktopModel and usually pairs it from the
 * helper's own pairing.json card. It then shows the screen with show, taps controls by string
 * resource and polls with await, which idles the main looper between checks. setUp clears the
 * database and marks the current end of the log, so awaitAction only matches lines written
 * afterwards, and tearDown clears every ViewModelStore the models were made in. Platform hand-offs
 * such as scanning, NSD, notifications, the clipboard and the biometric prompt are driven through
 * Robolectric shadows.
 */
package dev.ralvilia

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelStore
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ralvilia.hid.TouchSettings
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.Frame
import dev.ralvilia.net.PairingCard
import dev.ralvilia.net.Peer
import dev.ralvilia.net.SavedAuth
import dev.ralvilia.net.Wire
import java.io.File
import java.io.IOException
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * The Computer tab's jobs, driven through WifiScreen and DesktopViewModel against the computer
 * helper stand-in in the test LAN (`stubs/netns.sh up`): each test checks what the stand-in
 * received in its action log, or what it sent back.
 */
@RunWith(AndroidJUnit4::class)
class ComputerTabTest {
    @get:Rule
    val compose = createAndroidComposeRule<FragmentActivity>()
    private val activity get() = compose.activity
    /**
     * These stores are handed to newDesktopModel so that tearDown can clear each one.
     */
    private val stores = mutableListOf<ViewModelStore>()
    private val root = projectRoot
    /**
     * The helper writes these files under the project's stubs/run tree: its action log and its
     * current pairing card, which card reads fresh on every use.
     */
    private val helperData = File(root, "stubs/run/helper")
    private val actions = File(helperData, "actions.log")
    private val card get() = File(helperData, "pairing.json").readText().trim()
    /**
     * Holds the length of the action log before the test, so lines from earlier tests and runs are
     * skipped.
     */
    private var logMark = 0L

    @Before
    fun setUp() {
        SoftwareKeystore.install()
        // The database is a process-wide singleton, so each test starts from empty tables.
        val app = activity.applicationContext
        // Room refuses database work on the main thread, so the clear runs on its own thread and
        // join waits for it to finish.
        thread { RemoteDatabase.get(app).clearAllTables() }.join()
        // A missing log counts as empty.
        logMark = if (actions.exists()) actions.length() else 0L
    }

    @After
    fun tearDown() {
        // Clearing a ViewModelStore calls onCleared on the models it holds, so no model outlives
        // its test.
        stores.forEach(ViewModelStore::clear)
    }

    @Test
    fun pairsWithTheScannedCard() {
        val model = show()
        click(R.string.add_computer)
        click(R.string.scan_qr)
        // The scan button starts ScanActivity for a result, and the test answers it with the card
        // under the "value" extra.
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, scan.intent.component?.className)
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("value", card))
        awaitOnline(model)
        compose.onNodeWithText(text(R.string.disconnect)).assertExists()
        // The peer that came online is the one stored as the last computer.
        assertEquals(model.connection.value.let { (it as ConnectionState.Online).peer.id }, KeystoreCredentials(activity).last()?.peer?.id)
    }

    @Test
    fun pairsWithTheManualForm() {
        val model = show()
        click(R.string.add_computer)
        click(R.string.pair_manual_heading)
        val pairing = PairingCard.parse(card).getOrThrow()
        type(R.string.helper_address, pairing.host)
        type(R.string.helper_port, pairing.port.toString())
        // Typed as tools print it: upper case, colon-separated.
        type(R.string.fingerprint, pairing.fingerprint.uppercase().chunked(2).joinToString(":"))
        type(R.string.pairing_code, pairing.code)
        click(R.string.pair)
        awaitOnline(model)
    }

    @Test
    fun pairsWithAComputerFoundNearby() {
        val model = show()
        click(R.string.add_computer)
        compose.waitForIdle()
        val pairing = PairingCard.parse(card).getOrThrow()
        // The helper's announcement, as the platform's NSD service reports and resolves it.
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        val service = NsdServiceInfo().apply { serviceName = "Stand-in computer"; serviceType = "_ralvilia._tcp." }
        // The app must already be discovering the _ralvilia._tcp. type, and single() fails if it
        // registered no listener or several.
        nsd.getDiscoveryListeners("_ralvilia._tcp.")!!.single().onServiceFound(service)
        val resolved = NsdServiceInfo().apply {
            serviceName = service.serviceName
            host = InetAddress.getByName(pairing.host)
            port = pairing.port
        }
        // Resolution is reported to the listener registered for this service, carrying the card's
        // host and port.
        nsd.getResolveListeners(service)!!.single().onServiceResolved(resolved)
        // The found computer appears in the list under its service name.
        await(5_000) { compose.onAllNodesWithText("Stand-in computer").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Stand-in computer").performScrollTo().performClick()
        // Address and port come from the announcement; fingerprint and code from the helper.
        type(R.string.fingerprint, pairing.fingerprint)
        type(R.string.pairing_code, pairing.code)
        click(R.string.pair)
        awaitOnline(model)
    }

    @Test
    fun reconnectsAtStartAndWithConnect() {
        // Disconnect after pairing clears the last-peer mark, as the disconnects test shows, so
        // the next model starts Idle.
        paired().disconnect()
        // A new start reconnects to the last computer only after a pairing, not after Disconnect.
        compose.waitForIdle()
        val later = newModel()
        compose.waitForIdle()
        assertTrue(later.connection.value is ConnectionState.Idle)
        show(later)
        click(R.string.connect)
        awaitOnline(later)
        // Connect sets the mark again once the model is Online, and a model built afterwards comes
        // online without a tap.
        await(5_000) { KeystoreCredentials(activity).last() != null }
        val atStart = newModel()
        awaitOnline(atStart)
    }

    @Test
    fun forgetsAComputer() {
        val model = paired()
        val id = (model.connection.value as ConnectionState.Online).peer.id
        model.disconnect()
        show(model)
        click(R.string.forget)
        // The first tap only opens the dialog, and the Forget inside the dialog confirms it.
        compose.onNode(hasText(text(R.string.forget)) and hasAnyAncestor(isDialog())).performClick()
        // With no saved computer left the pairing hero shows, and the keystore no longer holds the
        // peer.
        await(5_000) { compose.onAllNodesWithText(text(R.string.pair_hero_title)).fetchSemanticsNodes().isNotEmpty() }
        assertNull(KeystoreCredentials(activity).get(id))
    }

    @Test
    fun disconnects() {
        val model = paired()
        show(model)
        click(R.string.disconnect)
        await(5_000) { model.connection.value is ConnectionState.Idle }
        // Disconnect clears the last-peer mark but keeps the computer in the saved list.
        assertNull(KeystoreCredentials(activity).last())
        compose.onNodeWithText(text(R.string.saved_computers)).assertExists()
    }

    @Test
    fun wakesAComputer() {
        val model = paired()
        model.disconnect()
        show(model)
        // The Wake button may only appear once the disconnected state has recomposed.
        await(5_000) { compose.onAllNodesWithText(text(R.string.wake)).fetchSemanticsNodes().isNotEmpty() }
        click(R.string.wake)
        // The helper logs the wake, and the model then comes back online without another tap.
        awaitAction("wake")
        awaitOnline(model)
    }

    @Test
    fun touchpadMovesClicksAndScrolls() {
        show(paired())
        // A swipe across the touchpad must produce at least one mouse.move frame.
        compose.onNodeWithContentDescription(text(R.string.touchpad)).performTouchInput { swipeRight() }
        awaitAction("mouse.move")
        click(R.string.left_click)
        awaitAction("mouse.button", """"button":"left"""")
        click(R.string.airpad_scroll_up)
        // Scroll up is sent as dy 1.
        awaitAction("mouse.scroll", """"dy":1""")
    }

    @Test
    fun keyboardTypesLiveAndManuallyWithKeysAndShortcuts() {
        show(paired())
        // The label can appear on more than one node, and the first of them is tapped.
        compose.onAllNodesWithText(text(R.string.mode_keyboard))[0].performClick()
        // Live typing sends the change as a key.edit carrying the new text.
        compose.onNode(hasSetTextAction()).performTextInput("hi")
        awaitAction("key.edit", """"text":"hi"""")
        click(R.string.key_enter)
        awaitAction("key.press", """"key":"enter"""")
        click(R.string.copy)
        // Copy is sent as the ctrl and c key combo.
        awaitAction("key.combo", """["ctrl","c"]""")
        // After this toggle, the typed line goes out whole as a single key.text frame when
        // send_text is tapped.
        click(R.string.keyboard_automatic)
        compose.onNode(hasSetTextAction()).performTextInput("whole line")
        compose.onNode(hasText(text(R.string.send_text)) and hasClickAction()).performScrollTo().performClick()
        awaitAction("key.text", "whole line")
    }

    @Test
    fun mediaKeysAndTheLockScreenControls() {
        val model = paired()
        show(model)
        click(R.string.mode_media)
        click(R.string.play_pause)
        awaitAction("media.cmd", "play_pause")
        // The pinned media controls are posted as a notification, so the permission is granted
        // first.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        click(R.string.pin_lock_media)
        // Exactly one notification is expected, and its second action sends next.
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // "Next" on the lock screen goes over the receiver's own short session.
        logMark = actions.length()
        // send fires the action's PendingIntent without the screen being involved.
        notification.actions[1].actionIntent.send()
        awaitAction("media.cmd", "next")
    }

    @Test
    fun controlsMovies() {
        show(paired())
        click(R.string.mode_movies)
        click(R.string.movie_forward_30)
        awaitAction("movie.cmd", "forward_30")
        compose.waitForIdle()
        // The movie command must not bring up the failure message.
        assertTrue(compose.onAllNodesWithText(text(R.string.movies_failed)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun controlsPresentations() {
        show(paired())
        click(R.string.mode_tools)
        click(R.string.next)
        awaitAction("present.cmd", "next")
    }

    @Test
    fun sendsPowerCommandsOnlyAfterConfirming() {
        show(paired())
        click(R.string.mode_tools)
        click(R.string.lock)
        // Lock opens a confirmation dialog, and only the dialog's button sends power.cmd with
        // confirm set to true.
        compose.onNode(hasText(text(R.string.lock)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        awaitAction("power.cmd", """"cmd":"lock","confirm":true""")
        // The tab then reports the request as queued, with the lock label formatted into the
        // message.
        compose.onNodeWithText(text(R.string.power_request_queued, text(R.string.lock))).assertExists()
    }

    @Test
    fun pushesAndPullsClipboardText() {
        show(paired())
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "from the phone"))
        click(R.string.mode_tools)
        // Push sends the phone's clipboard text as clip.set.
        click(R.string.push_text)
        awaitAction("clip.set", "from the phone")
        clipboard.setPrimaryClip(ClipData.newPlainText("test", "replaced"))
        // Pull overwrites the phone's clipboard with the helper's, which still holds the pushed
        // text.
        click(R.string.pull_text)
        await(5_000) { clipboard.primaryClip?.getItemAt(0)?.text == "from the phone" }
    }

    @Test
    fun usesTheClipboardHistory() {
        val model = paired()
        // Seeds the helper's clipboard history before the screen opens.
        model.send(DesktopCommands.clipboard("text", "an older clip"))
        show(model)
        click(R.string.mode_tools)
        click(R.string.clip_history)
        await(5_000) { compose.onAllNodesWithText("an older clip").fetchSemanticsNodes().isNotEmpty() }
        // The first Use button is tapped, and any entry that sends clip.use passes.
        compose.onAllNodesWithText(text(R.string.use_clip))[0].performScrollTo().performClick()
        awaitAction("clip.use")
    }

    @Test
    fun launchesAnAppAfterTheDeviceCheck() {
        show(paired())
        click(R.string.mode_tools)
        // Opening the app list asks for the device lock, so it runs inside unlocking.
        unlocking { click(R.string.launch_apps) }
        await(5_000) { compose.onAllNodesWithText("Text editor").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Text editor").performScrollTo().performClick()
        // The Text editor row sends app.launch naming editor.
        awaitAction("app.launch", "editor")
    }

    @Test
    fun runsACustomCommand() {
        show(paired())
        click(R.string.mode_tools)
        unlocking { click(R.string.custom_commands) }
        await(5_000) { compose.onAllNodesWithText("Say hello").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Say hello").performScrollTo().performClick()
        // The command's output is shown in the tab, followed by a line with exit code 0.
        await(10_000) {
            compose.onAllNodesWithText("hello from the computer helper stand-in", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText(text(R.string.command_exit_code, 0)).assertExists()
    }

    @Test
    fun sendsMeetingControls() {
        show(paired())
        click(R.string.mode_tools)
        click(R.string.meeting_controls)
        click(R.string.mute_mic)
        // The frame names both the meeting app and the command.
        awaitAction("meeting.cmd", """"app":"zoom","cmd":"mute_mic"""")
    }

    @Test
    fun armsTheProximityLock() {
        // The stand-in keeps its state between runs, so the test starts disarmed.
        show(paired().apply { send(Frame.of("proximity.arm", "armed" to JsonPrimitive(false))) })
        click(R.string.mode_tools)
        click(R.string.arm_proximity)
        // The dialog's Arm button is what asks for the device lock.
        unlocking { compose.onNode(hasText("Arm") and hasAnyAncestor(isDialog())).performClick() }
        awaitAction("proximity.arm", """"armed":true""")
        // Once armed, the control turns into disarm.
        await(5_000) { compose.onAllNodesWithText(text(R.string.disarm_proximity)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun checksReadyToLeave() {
        show(paired())
        // The check is the one button that carries only an icon.
        compose.onNode(hasClickAction() and unlabelled).performClick()
        // Both ready lines must show, and the check gets up to 10 s.
        await(10_000) { compose.onAllNodesWithText(text(R.string.ready_plugged)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text(R.string.ready_helper_online)).assertExists()
    }

    @Test
    fun sendsSharedTextAndLinks() {
        val model = paired()
        // Shared text is state read during composition, so changing it later updates the screen
        // without another setContent.
        val shared = mutableStateOf<String?>("https://example.org/page")
        // The screen calls consume, which clears the shared value.
        show(model, shared = { shared.value }, consume = { shared.value = null })
        click(R.string.open_on_laptop)
        awaitAction("link.open", "https://example.org/page")
        // After the link has gone out, a plain note is shared and copied to the computer's
        // clipboard.
        shared.value = "a note for later"
        click(R.string.copy_to_laptop)
        awaitAction("clip.set", "a note for later")
    }

    @Test
    fun sendsAScannedBarcode() {
        show(paired())
        click(R.string.mode_tools)
        click(R.string.scan_to_computer)
        val scan = shadowOf(activity).nextStartedActivityForResult
        // The scanner is asked for barcodes through its mode extra.
        assertEquals("BARCODE", scan.intent.getStringExtra("mode"))
        // The scanned value then waits to be copied to the computer.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("value", "4006381333931"))
        click(R.string.copy_to_laptop)
        awaitAction("clip.set", "4006381333931")
    }

    @Test
    fun switchesToASavedComputerFromTheDeviceSwitcher() {
        val model = paired()
        model.disconnect()
        // The switcher slot gets a device switcher built from the saved computers, and tapping a
        // device connects by its id.
        show(model, switcher = {
            val rows by model.computers.collectAsState(emptyList())
            UniversalDeviceSwitcher(UniversalSwitchers.buildDevices(emptyList(), computers = rows), { model.connect(it.id) })
        })
        // The test waits for at least two nodes with the name.
        await(5_000) { compose.onAllNodesWithText("Stand-in computer").fetchSemanticsNodes().size > 1 }
        // The switcher's chip comes first, above the saved list.
        compose.onAllNodesWithText("Stand-in computer")[0].performClick()
        awaitOnline(model)
    }

    @Test
    fun reachesTheHelperThroughTheRelayAndRefusesAnotherCertificate() = runBlocking {
        val model = paired()
        val online = model.connection.value as ConnectionState.Online
        // The auth saved by pairing is reused to prove the relay session.
        val auth = requireNotNull(model.currentAuth())
        // Nothing listens on port 8444, so only the relay (which joins the helper's TLS port) gets through.
        val closed = online.peer.copy(id = "relay-only", port = 8444)
        // use closes the socket after the block, and viaRelay shows that the connection went
        // through the relay.
        PinnedTransport().open(closed, auth, null).use { socket ->
            assertTrue(socket.viaRelay)
            // A hello carrying the saved token still gets welcome over the relay, so the same
            // protocol runs end to end.
            val hello = Frame.of("hello", "device_id" to JsonPrimitive("relay-test"), "token" to JsonPrimitive(auth.token))
            assertTrue(socket.send(Wire.encode(hello)))
            assertEquals("welcome", Wire.decode(requireNotNull(socket.receive())).getOrThrow().t)
        }
        // Same host and port, but a fingerprint other than the pinned one from pairing.
        val wrongPin = Peer("wrong-pin", online.peer.host, online.peer.port, "0".repeat(64))
        // assertThrows takes a plain lambda, so the suspending open runs in its own runBlocking.
        assertThrows(IOException::class.java) { runBlocking { PinnedTransport().open(wrongPin, SavedAuth(wrongPin, auth.token), null) } }
        // The value of the runBlocking block becomes the test's return value, and ending on Unit
        // keeps the method a void one, as JUnit requires.
        Unit
    }

    /**
     * Matches nodes that have neither text nor a content description.
     */
    private val unlabelled = SemanticsMatcher("has no text or description") {
        it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
            it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
    }

    /**
     * getString formats args into the resource's placeholders.
     */
    private fun text(id: Int, vararg args: Any): String = activity.getString(id, *args)

    private fun click(id: Int) {
        // The screen may still be recomposing after a state change.
        await(10_000) { compose.onAllNodesWithText(text(id)).fetchSemanticsNodes().isNotEmpty() }
        // Several nodes can share a label, and the first is scrolled into view and then clicked.
        compose.onAllNodesWithText(text(id))[0].performScrollTo().performClick()
    }

    private fun type(label: Int, value: String) {
        // Text fields are found by their label, which shows up in the node's text.
        compose.onNode(hasSetTextAction() and hasText(text(label))).performScrollTo().performTextInput(value)
    }

    // Runs [action], which asks for the device lock, and lets the platform prompt succeed.
    private fun unlocking(action: () -> Unit) {
        // With the device marked secure, the device-check path shows the biometric prompt.
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        // Clears any prompt left from earlier, so the wait below sees only the prompt this action
        // raises.
        ShadowBiometricPrompt.reset()
        action()
        await(5_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // Reports success to the waiting prompt, letting the guarded action go on.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    /**
     * Passes stores along so that tearDown can clear the new model's store.
     */
    private fun newModel() = newDesktopModel(activity, stores)

    // Paired and online, with the computer saved (its row, then the last-peer mark, follow Online).
    private fun paired(): DesktopViewModel = newModel().also {
        // The card is re-read here, so it is whatever the helper currently holds.
        it.pair(PairingCard.parse(card).getOrThrow())
        awaitOnline(it)
        // Also waits for the last-peer mark, since tests read it right after pairing.
        await(5_000) { KeystoreCredentials(activity).last() != null }
    }

    private fun show(
        model: DesktopViewModel = newModel(),
        shared: () -> String? = { null },
        consume: () -> Unit = {},
        switcher: @Composable () -> Unit = {},
    ): DesktopViewModel {
        compose.setContent {
            val scope = rememberCoroutineScope()
            // remember keeps one RiskGate across recompositions, and LocalRiskGate provides it to
            // the screen.
            val gate = remember { RiskGate(activity, scope) { emptySet() } }
            CompositionLocalProvider(LocalRiskGate provides gate) {
                RalviLiaTheme {
                    // shared() runs during composition, so a state it reads recomposes the screen
                    // when it changes.
                    WifiScreen(model, TouchSettings(), shared(), false, consume, R.string.wifi_mode_computers, {}, switcher)
                }
            }
        }
        return model
    }

    // Waits with the main looper running, since the view model's coroutines resume on it.
    private fun await(timeoutMs: Long, condition: () -> Boolean) = compose.waitUntil(timeoutMs) {
        // idle runs everything queued on the main looper before each check.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun awaitOnline(model: DesktopViewModel) =
        await(20_000) { model.connection.value is ConnectionState.Online }

    // Waits for the stand-in to log a frame of [type] whose body contains [part].
    private fun awaitAction(type: String, part: String = "") {
        await(10_000) {
            // substring skips the text from before logMark. Matching " type " with its spaces
            // makes the type stand as its own word, and part narrows the match to a body fragment.
            actions.exists() && actions.readText().substring(logMark.toInt()).lines().any { " $type " in it && part in it }
        }
    }
}
