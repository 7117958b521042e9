/*
 * Robolectric UI tests drive WifiTvSection through the Compose test rule against the TV service at
 * TV_HOST and check three things: what the screen shows, what WifiTvStore holds, and what the TV
 * wrote to tv.log. Every test calls open first, which builds a fresh store in a temporary folder,
 * seeds it, marks the current log length and sets the content; newLog then returns only the log
 * text written after that mark. The recorder lambda passed to WifiTvSection appends (type, target,
 * sent) triples to recorded, and the tests compare these with the order of presses. waitFor polls
 * for up to ten seconds and reports the new log text on failure.
 */
package dev.ralvilia

import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import dev.ralvilia.tv.WifiTvProtocol
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The Smart TVs mode driven as a person would, against the TV stand-in that stubs/netns.sh runs
 * at 10.77.0.3 (Roku ECP :8060, Kodi JSON-RPC :8080, SSDP, wake-on-LAN); what reached the TV is
 * read back from the stand-in's log, stubs/run/tv/tv.log.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2400dp")
class WifiTvSectionTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A new folder for each test keeps the preferences file from carrying devices from one test
     * into the next.
     */
    @get:Rule val temp = TemporaryFolder()

    private val roku = WifiTvDevice("tv-roku", "Den Roku", TV_HOST, 8060, WifiTvProtocol.ROKU_ECP, TV_MAC)
    private val kodi = WifiTvDevice("tv-kodi", "Den Kodi", TV_HOST, 8080, WifiTvProtocol.KODI_RPC)
    /**
     * The recorder callback fills this; tests compare its contents only after a waitFor has seen
     * the expected size.
     */
    private val recorded = mutableListOf<Triple<String, String, Boolean>>()
    private lateinit var store: WifiTvStore
    /**
     * Byte length of tv.log when open ran; newLog reads only the bytes after it.
     */
    private var logMark = 0L

    /**
     * Sets store, logMark and the content, so it must come first in each test. The seeding saves
     * finish inside runBlocking before setContent, which lets the first frame list the seeded
     * devices.
     */
    private fun open(vararg saved: WifiTvDevice) {
        store = WifiTvStore(PreferenceDataStoreFactory.create { File(temp.root, "wifi_tv.preferences_pb") })
        runBlocking { saved.forEach { store.save(it) } }
        logMark = tvLog.length()
        compose.setContent {
            RalviLiaTheme {
                HubPage { WifiTvSection(store, WifiTvClient(), { type, target, sent -> recorded += Triple(type, target, sent) }) }
            }
        }
    }

    /**
     * onNodeWithText needs exactly one matching node, so every label passed here must be unique on
     * the page; scrolling first brings it into view before an action.
     */
    private fun text(value: String): SemanticsNodeInteraction = compose.onNodeWithText(value).performScrollTo()

    private fun tap(value: String) { text(value).performClick() }

    /**
     * Polls check for up to 10000 ms; any failure, the timeout included, is rethrown as an
     * AssertionError that carries the log lines written since open.
     */
    private fun waitFor(what: String, check: () -> Boolean) =
        try {
            compose.waitUntil(10_000) { check() }
        } catch (e: Throwable) {
            throw AssertionError("$what; the TV logged:\n${newLog()}", e)
        }

    /**
     * Decodes the bytes from logMark to the end; if the file is shorter than the mark, both values
     * clamp, e.g. size 100 and mark 120 give offset 100 and length max(-20, 0) = 0, an empty
     * string.
     */
    private fun newLog(): String = tvLog.readBytes().let { String(it, minOf(logMark, it.size.toLong()).toInt(), (it.size - logMark).toInt().coerceAtLeast(0)) }

    /**
     * Passes once every expected fragment appears somewhere in the new log, in any order.
     */
    private fun waitForLog(vararg lines: String) = waitFor("expected ${lines.toList()}") { lines.all { it in newLog() } }

    private fun waitForText(value: String) =
        waitFor("no \"$value\" on screen") { compose.onAllNodes(hasText(value)).fetchSemanticsNodes().isNotEmpty() }

    private fun saved() = runBlocking { store.devices.first() }

    private fun selected() = runBlocking { store.selectedId.first() }

    /**
     * The scan must list one entry for each protocol at TV_HOST; tapping the KODI_RPC entry saves
     * it with port 8080 and TV_MAC and makes it the selected id.
     */
    @Test fun scanFindsBothProtocolsAndAddsTheTappedTv() {
        open()
        tap("Find TVs")
        waitForText("Roku TV ($TV_HOST)")
        waitForText("Kodi ($TV_HOST)")
        tap("Kodi ($TV_HOST)")
        waitFor("the found Kodi was not saved") { saved().isNotEmpty() }
        val tv = saved().single()
        assertEquals(listOf(WifiTvProtocol.KODI_RPC, TV_HOST, 8080, TV_MAC), listOf(tv.protocol, tv.host, tv.port, tv.macAddress))
        assertEquals(tv.id, selected())
        waitForText("TV added")
        assertTrue(newLog(), "ssdp M-SEARCH ST=roku:ecp" in newLog())
    }

    /**
     * Validation runs in order: the public address fails first with the local-network message,
     * then the five-group MAC fails the field check, and only the full MAC lets the save go
     * through.
     */
    @Test fun manualFormChecksItsFieldsThenSavesAndSelects() {
        open(roku)
        tap("Add manually")
        text("TV name").performTextInput("Den Kodi")
        text("IP address").performTextInput("8.8.8.8")
        tap("Kodi")
        // Choosing the KODI_RPC protocol fills the port field with 8080.
        compose.onNodeWithText("Port").assert(hasText("8080"))
        tap("Save TV")
        waitForText("The TV must be on your local network.")
        text("IP address").performTextReplacement(TV_HOST)
        text("MAC address").performTextInput("02:00:0a:4d:00")
        tap("Save TV")
        waitForText("Enter a name, a local IP address and a valid port.")
        text("MAC address").performTextReplacement(TV_MAC)
        tap("Save TV")
        waitFor("the manual TV was not saved") { saved().size == 2 }
        val tv = saved().last()
        assertEquals(listOf("Den Kodi", WifiTvProtocol.KODI_RPC, 8080, TV_MAC), listOf(tv.name, tv.protocol, tv.port, tv.macAddress))
        // Saving and selecting are two writes; the selection may land a moment later.
        waitFor("the manual TV was not selected") { selected() == tv.id }
        waitForText("Add manually")
    }

    @Test fun tappingASavedTvMakesItTheActiveOne() {
        open(roku, kodi)
        waitForText("Active TV: Den Roku")
        tap("Den Kodi")
        waitForText("Active TV: Den Kodi")
        assertEquals(kodi.id, selected())
    }

    /**
     * selectSwitchDevice with a WIFI_TV SwitcherDevice that names kodi.id must change the active
     * TV the section shows.
     */
    @Test fun theSwitcherSelectsASavedTv() {
        open(roku, kodi)
        runBlocking {
            selectSwitchDevice(store, SwitcherDevice("tv:${kodi.id}", SwitcherKind.WIFI_TV, kodi.id, kodi.name, TV_HOST, "tv"))
        }
        waitForText("Active TV: Den Kodi")
    }

    @Test fun forgettingATvAsksFirst() {
        open(roku)
        tap("Remove")
        // The button is matched inside the dialog because the page itself also shows a "Remove"
        // label.
        compose.onNode(hasText("Cancel") and hasAnyAncestor(isDialog())).performClick()
        assertEquals(1, saved().size)
        tap("Remove")
        compose.onNode(hasText("Remove") and hasAnyAncestor(isDialog())).performClick()
        waitForText("No TVs yet")
        assertEquals(emptyList<WifiTvDevice>(), saved())
        assertEquals(null, selected())
    }

    @Test fun remoteKeysReachTheTvAndAreRecorded() {
        open(roku, kodi)
        // Each press is sent on its own; the next waits for it so that the order recorded is the order pressed.
        listOf("Home", "Volume up", "HDMI 1").forEachIndexed { i, key ->
            tap(key)
            waitFor("$key not recorded") { recorded.size == i + 1 }
        }
        // The log shows the ECP key name that each press was mapped to.
        waitForLog("key Home (roku keypress)", "key VolumeUp (roku keypress)", "key InputHDMI1 (roku keypress)")
        tap("Den Kodi")
        waitForText("Active TV: Den Kodi")
        // Kodi has no input keys, so the inputs are not offered.
        assertTrue(compose.onAllNodes(hasText("HDMI 1")).fetchSemanticsNodes().isEmpty())
        tap("Back")
        waitForLog("key Back (kodi Input.Back)")
        waitFor("presses not recorded") { recorded.size == 4 }
        assertEquals(
            listOf("Den Roku:HOME", "Den Roku:VOLUME_UP", "Den Roku:HDMI_1", "Den Kodi:BACK"),
            recorded.map { it.second },
        )
        // Every record has the type "tv.press" and sent true; the targets read device name, colon,
        // key.
        assertTrue(recorded.all { it.first == "tv.press" && it.third })
    }

    /**
     * Each gesture waits for its log line and its record before the next one starts, so the
     * recorded order matches the gesture order.
     */
    @Test fun touchpadSwipesPressTheDpadAndATapSelects() {
        open(roku)
        text("Swipe to move, tap to select.").performTouchInput { swipe(center, center + Offset(60f, 0f)) }
        waitForLog("key Right (roku keypress)")
        waitFor("swipe not recorded") { recorded.size == 1 }
        text("Swipe to move, tap to select.").performTouchInput { swipe(center, center - Offset(0f, 70f)) }
        waitForLog("key Up (roku keypress)")
        waitFor("swipe not recorded") { recorded.size == 2 }
        // A click with no movement must be taken as a tap and send SELECT.
        text("Swipe to move, tap to select.").performTouchInput { click() }
        waitForLog("key Select (roku keypress)")
        waitFor("tap not recorded") { recorded.size == 3 }
        assertEquals(listOf("Den Roku:RIGHT", "Den Roku:UP", "Den Roku:SELECT"), recorded.map { it.second })
    }

    @Test fun typedTextIsSentLiterallyAndTheFieldCleared() {
        open(roku)
        text("Text").performTextInput("Hé 7")
        tap("Send text")
        // Each character goes out as its own literal keypress, with é as its two UTF-8 percent
        // bytes and the space as %20.
        waitForLog("keypress Lit_H)", "keypress Lit_%C3%A9)", "keypress Lit_%20)", "keypress Lit_7)")
        waitForText("Characters: 0")
        waitFor("text not recorded") { recorded == listOf(Triple("tv.press", "Den Roku:text", true)) }
    }

    @Test fun searchGoesToTheTvsSearch() {
        open(roku)
        // The leading and trailing spaces must be trimmed before the search reaches the TV.
        text("Text").performTextInput(" news 24 ")
        tap("Search on TV")
        waitForLog("search \"news 24\" (roku search/browse")
        waitFor("search not recorded") { recorded == listOf(Triple("tv.press", "Den Roku:search", true)) }
    }

    /**
     * The app list for the KODI_RPC device comes from the TV, and launching sends the add-on id
     * together with its name.
     */
    @Test fun appsAreListedAndOneLaunches() {
        open(kodi)
        tap("Load apps")
        waitForText("YouTube")
        tap("YouTube")
        waitForLog("launch plugin.video.youtube \"YouTube\" (kodi Addons.ExecuteAddon")
        waitFor("launch not recorded") { recorded == listOf(Triple("tv.press", "Den Kodi:YouTube", true)) }
    }

    /**
     * The name, version and MAC shown must be the values the TV returns for the ROKU_ECP device.
     */
    @Test fun deviceInfoShowsWhatTheTvReports() {
        open(roku)
        tap("Device info")
        waitForText("Living Room TV")
        waitForText("12.0.0")
        waitForText("MAC address: $TV_MAC")
    }

    @Test fun wakeSendsTheMagicPacketForTheTvsMac() {
        open(roku)
        tap("Wake TV")
        waitForText("Wake signal sent to the TV.")
        // The log confirms the wake packet for TV_MAC went to UDP port 9.
        waitForLog("wake $TV_MAC (udp/9")
        waitFor("wake not recorded") { recorded == listOf(Triple("tv.press", "Den Roku:wake", true)) }
    }

    companion object {
        const val TV_HOST = "10.77.0.3"
        const val TV_MAC = "02:00:0a:4d:00:03"

        /** stubs/run/tv/tv.log under the repository root, where stubs/netns.sh runs the stand-in. */
        val tvLog: File by lazy {
            // Walks up from the working directory through each parent until a stubs/run/tv/tv.log
            // file exists; the lazy delegate does this search once, and the test fails at once if
            // no file is found.
            generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
                .map { File(it, "stubs/run/tv/tv.log") }
                .firstOrNull { it.isFile }
                ?: error("no stubs/run/tv/tv.log: start the TV stand-in with stubs/netns.sh up")
        }
    }
}
