/*
 * Plain JVM tests, with no Android runner, of the rules the Settings jobs rest on: when RiskPolicy
 * prompts and how long an unlock lasts, what BackupCodec rejects, what the share helpers accept,
 * how NotificationPrivacy filters, truncates and rate-limits, and how findMatch ranks devices.
 * Clocks are lambdas over a local var, so a test moves time by assigning to it. Prompts go to
 * CountingAuthenticator, whose answer can change mid-test.
 */
package dev.ralvilia

import android.content.Intent
import dev.ralvilia.data.Backup
import dev.ralvilia.data.BackupCodec
import dev.ralvilia.data.ComputerBackup
import dev.ralvilia.data.DeviceAuthenticator
import dev.ralvilia.data.NotificationMetadata
import dev.ralvilia.data.NotificationMode
import dev.ralvilia.data.NotificationPrivacy
import dev.ralvilia.data.RiskAction
import dev.ralvilia.data.RiskPolicy
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneStep
import dev.ralvilia.data.SettingsBackup
import dev.ralvilia.data.StepKind
import dev.ralvilia.net.ShareText
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the Settings tab's jobs rest on: risk policy, backups, shares, notification relay, device matching. */
class SettingsRulesTest {
    /**
     * asked counts every prompt, so a test can tell a fresh unlock from one reused inside the
     * grace window.
     */
    private class CountingAuthenticator(var answer: Boolean) : DeviceAuthenticator {
        var asked = 0
        override suspend fun authenticate(): Boolean { asked++; return answer }
    }

    @Test
    fun riskPolicyAsksForProtectedAndMandatoryActionsWithAGraceWindow() = runBlocking {
        var now = 1_000L
        val auth = CountingAuthenticator(true)
        // The second lambda says whether a secure lock exists and the third is the clock; both
        // read local state, so changing now moves the policy's time.
        val policy = RiskPolicy(auth, { true }, { now })
        var runs = 0
        // Unprotected and not mandatory: runs without asking.
        assertTrue(policy.run(RiskAction.POWER, emptySet()) { runs++ })
        assertEquals(0, auth.asked)
        // Mandatory even when not chosen; the unlock then lasts 60 s.
        assertTrue(policy.run(RiskAction.COMMANDS, emptySet()) { runs++ })
        // Trace: the COMMANDS prompt at 1_000 starts the window; at 60_999, 59_999 ms later,
        // SCENES runs without asking; at 61_000 a full 60_000 ms has passed and it asks again.
        now += 59_999
        assertTrue(policy.run(RiskAction.SCENES, setOf(RiskAction.SCENES)) { runs++ })
        assertEquals(1, auth.asked)
        now += 1
        assertTrue(policy.run(RiskAction.SCENES, setOf(RiskAction.SCENES)) { runs++ })
        assertEquals(2, auth.asked)
        // Clearing (the activity stopped) asks again; a refused prompt runs nothing.
        policy.clear()
        auth.answer = false
        assertFalse(policy.run(RiskAction.FILES, setOf(RiskAction.FILES)) { runs++ })
        // POWER, COMMANDS and the two SCENES runs make 4; the refused FILES run adds nothing.
        assertEquals(4, runs)
        // Without a secure lock a protected action never runs.
        assertFalse(RiskPolicy(auth, { false }, { now }).run(RiskAction.SCREENSHOT, emptySet()) { runs++ })
        assertEquals(4, runs)
    }

    private val scene = Scene("movie", "Movie", steps = listOf(SceneStep(StepKind.WAIT, delayMs = 500)))
    private val computer = ComputerBackup("pc-1", "Desk", "192.168.1.20", 8443, listOf("aa:bb:cc:dd:ee:ff"))

    @Test
    fun backupCodecRoundTripsAndRefusesWhatBreaksItsLimits() {
        val backup = Backup(scenes = listOf(scene), computers = listOf(computer), settings = SettingsBackup(sensitivity = 2f))
        assertEquals(backup, BackupCodec.decode(BackupCodec.export(backup)).getOrThrow())
        // Each copy breaks one field of the valid backup, such as a version of 2, a sensitivity of
        // 5, a repeated scene, a delay of 30_001 ms or an id with a space; they are encoded
        // without the codec, so its decoder alone must reject them.
        listOf(
            backup.copy(version = 2),
            backup.copy(settings = SettingsBackup(sensitivity = 5f)),
            backup.copy(scenes = listOf(scene, scene)),
            backup.copy(computers = listOf(computer.copy(address = "8.8.8.8"))),
            backup.copy(computers = listOf(computer.copy(macs = listOf("not-a-mac")))),
            backup.copy(scenes = listOf(scene.copy(steps = emptyList()))),
            backup.copy(scenes = listOf(scene.copy(steps = listOf(SceneStep(StepKind.WAIT, delayMs = 30_001))))),
            backup.copy(scenes = listOf(scene.copy(id = "bad id"))),
        ).forEach { assertTrue(it.toString(), BackupCodec.decode(Json.encode(it)).isFailure) }
        // A file that is no backup fails without throwing.
        assertTrue(BackupCodec.decode("{\"hello\":1}").isFailure)
        // An empty string also fails as a Result instead of throwing.
        assertTrue(BackupCodec.decode("").isFailure)
    }

    // Encodes without the codec's checks, as a file written elsewhere would be.
    private object Json {
        /**
         * encodeDefaults writes fields left at their defaults, so version and the other defaulted
         * fields appear in the text.
         */
        private val json = kotlinx.serialization.json.Json { encodeDefaults = true }
        fun encode(backup: Backup) = json.encodeToString(Backup.serializer(), backup)
    }

    @Test
    fun sharesAcceptOnlyPlainTextAndContentUris() {
        assertEquals("hello", ShareText.accept(Intent.ACTION_SEND, "text/plain", "hello", false))
        assertNull(ShareText.accept(Intent.ACTION_SEND, "text/html", "hello", false))
        assertNull(ShareText.accept(Intent.ACTION_SEND, "text/plain", "hello", true))
        assertNull(ShareText.accept(Intent.ACTION_SEND, "text/plain", "a\u0000b", false))
        // LIMIT + 1 characters of x are one too many; in the next check each é takes two bytes in
        // UTF-8, so LIMIT / 2 + 1 of them exceed LIMIT bytes with far fewer characters.
        assertNull(ShareText.accept(Intent.ACTION_SEND, "text/plain", "x".repeat(ShareText.LIMIT + 1), false))
        // Two-byte characters count in bytes as well.
        assertNull(ShareText.accept(Intent.ACTION_SEND, "text/plain", "é".repeat(ShareText.LIMIT / 2 + 1), false))
        val uris = listOf("content://a/1", "file:///sdcard/x", "content://a/1", "content://a/2")
        assertEquals(listOf("content://a/1"), SharedContent.fileUris(Intent.ACTION_SEND, uris))
        assertEquals(listOf("content://a/1", "content://a/2"), SharedContent.fileUris(Intent.ACTION_SEND_MULTIPLE, uris))
        // Forty content URIs are capped at 30.
        assertEquals(30, SharedContent.fileUris(Intent.ACTION_SEND_MULTIPLE, (1..40).map { "content://a/$it" }).size)
        assertEquals(emptyList<String>(), SharedContent.fileUris(Intent.ACTION_VIEW, uris))
    }

    @Test
    fun notificationPrivacyFiltersRateLimitsAndTruncates() {
        var now = 0L
        val privacy = NotificationPrivacy { now }
        val meta = NotificationMetadata("com.chat", "Chat".repeat(40), ongoing = false, secret = false)
        val allowed = setOf("com.chat")
        // Cut to 120, 256 and 1024 characters from 160, 300 and 2000.
        val full = privacy.filter(meta, allowed, NotificationMode.FULL_TEXT) { "t".repeat(300) to "x".repeat(2000) }!!
        assertEquals(120, full.app.length)
        assertEquals(256, full.title.length)
        assertEquals(1024, full.text.length)
        // App-name mode never reads the contents.
        val short = privacy.filter(meta, allowed, NotificationMode.APP_NAME) { error("read") }!!
        // error("read") would have thrown had the contents been read, so reaching this line with
        // an empty title and text shows APP_NAME skipped them.
        assertEquals("" to "", short.title to short.text)
        assertNull(privacy.filter(meta.copy(ongoing = true), allowed, NotificationMode.APP_NAME) { "" to "" })
        assertNull(privacy.filter(meta.copy(secret = true), allowed, NotificationMode.APP_NAME) { "" to "" })
        assertNull(privacy.filter(meta, emptySet(), NotificationMode.APP_NAME) { "" to "" })
        // Counting the two relays above, ten pass at time 0 and the eleventh is refused; at 60_000
        // one passes again.
        repeat(8) { assertTrue(privacy.filter(meta, allowed, NotificationMode.APP_NAME) { "" to "" } != null) }
        assertNull(privacy.filter(meta, allowed, NotificationMode.APP_NAME) { "" to "" })
        now = 60_000
        assertTrue(privacy.filter(meta, allowed, NotificationMode.APP_NAME) { "" to "" } != null)
    }

    @Test
    fun findMatchPrefersExactThenScoredNamesThenThePreferredKind() {
        fun device(kind: SwitcherKind, id: String, name: String, type: String = "TV") =
            SwitcherDevice("$kind:$id", kind, id, name, "", type)
        val devices = listOf(
            device(SwitcherKind.IR, "1", "Bedroom TV"),
            device(SwitcherKind.WIFI_TV, "2", "Bedroom TV Roku"),
            device(SwitcherKind.COMPUTER, "3", "Office PC", "COMPUTER"),
        )
        // An exact name wins; "roku" matches only the Wi-Fi TV's name; a whole sentence still
        // finds Office PC; and for "bedroom", which both TVs match, the preferred kind picks the
        // Wi-Fi TV.
        assertEquals("1", UniversalSwitchers.findMatch(devices, "bedroom tv")?.id)
        assertEquals("2", UniversalSwitchers.findMatch(devices, "roku")?.id)
        assertEquals("3", UniversalSwitchers.findMatch(devices, "turn on office pc please")?.id)
        assertEquals("2", UniversalSwitchers.findMatch(devices, "bedroom", SwitcherKind.WIFI_TV)?.id)
        // A blank query matches nothing.
        assertNull(UniversalSwitchers.findMatch(devices, "   "))
        // With no name match, a category alias counts only as a whole word: "lamp" holds "amp".
        val byType = listOf(device(SwitcherKind.IR, "4", "Soundbar", "AUDIO"), device(SwitcherKind.IR, "5", "Hall", "LIGHT"))
        // Hall matches through its LIGHT type, while Soundbar's AUDIO type is not chosen although
        // "lamp" contains "amp".
        assertEquals("5", UniversalSwitchers.findMatch(byType, "lamp")?.id)
    }
}
