/*
 * Checks the phrase-to-action mappings of VoiceCommandParser and how VoiceActionDispatcher routes
 * each action, with no real devices. The parser tests compare parse results with expected
 * VoiceAction values row by row. The routing tests build a VoiceDispatchContext with context() and
 * dispatch a phrase through say or outcome. They then compare the strings that the recording
 * lambdas and the OkHttp interceptor appended to sent. recordAction writes to recorded, which say
 * never clears, so assertions on it search the list rather than compare it whole, except after an
 * explicit clear. JUnit makes a new instance per test, so the fixtures and dispatcher start fresh
 * each time.
 */
package dev.ralvilia

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneStep
import dev.ralvilia.data.StepKind
import dev.ralvilia.data.VoiceAction
import dev.ralvilia.data.VoiceAction.Channel
import dev.ralvilia.data.VoiceAction.LaunchApp
import dev.ralvilia.data.VoiceAction.Media
import dev.ralvilia.data.VoiceAction.Power
import dev.ralvilia.data.VoiceAction.RunScene
import dev.ralvilia.data.VoiceAction.Search
import dev.ralvilia.data.VoiceAction.SetMute
import dev.ralvilia.data.VoiceAction.SwitchDevice
import dev.ralvilia.data.VoiceAction.SwitchInput
import dev.ralvilia.data.VoiceAction.TypeText
import dev.ralvilia.data.VoiceAction.Unrecognized
import dev.ralvilia.data.VoiceAction.VolumeDelta
import dev.ralvilia.data.VoiceCommandParser
import dev.ralvilia.ir.IrButton
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.Frame
import dev.ralvilia.tv.TvApp
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import dev.ralvilia.tv.WifiTvProtocol
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The rules voice commands rest on: the parser's phrase table, the dispatcher's routing order per
 * action (named target, preferred kind, fallbacks), app matching and the PC command gate. Devices
 * are recorders here: IR and PC sends are lambdas, the TVs answer through an OkHttp interceptor.
 */
@RunWith(AndroidJUnit4::class)
class VoiceRulesTest {
    /**
     * The phrase is the assertion message, so a failing row names the phrase that broke.
     */
    private fun parsesTo(vararg rows: Pair<String, VoiceAction>) =
        rows.forEach { (phrase, action) -> assertEquals(phrase, action, VoiceCommandParser.parse(phrase)) }

    /**
     * Rows to note: "volume up 30" yields VolumeDelta(20), so the amount is capped at 20. A bare
     * "volume up" counts as 1. SetMute and Power carry null where no on or off is said. Targets
     * keep the spoken words, such as "bedroom tv".
     */
    @Test fun volumeMuteAndPowerPhrases() = parsesTo(
        "volume up" to VolumeDelta(1),
        "turn up the volume by 3" to VolumeDelta(3),
        "volume down 2 on the soundbar" to VolumeDelta(-2, "soundbar"),
        "turn the tv volume down 3" to VolumeDelta(-3, "tv"),
        "make it louder" to VolumeDelta(1),
        "quieter" to VolumeDelta(-1),
        "lower the volume for the speaker" to VolumeDelta(-1, "speaker"),
        "volume up 30" to VolumeDelta(20),
        "mute" to SetMute(true),
        "mute the tv" to SetMute(true, "tv"),
        "tv mute" to SetMute(true, "tv"),
        "unmute the soundbar" to SetMute(false, "soundbar"),
        "toggle mute" to SetMute(null),
        "turn on mute" to SetMute(true),
        "turn on the tv" to Power(true, "tv"),
        "turn the tv off" to Power(false, "tv"),
        "power the tv off" to Power(false, "tv"),
        "power off the bedroom tv" to Power(false, "bedroom tv"),
        "tv power" to Power(null, "tv"),
        "wake up the pc" to Power(true, "pc"),
        "shut down" to Power(false),
        "power" to Power(null),
        "turn it on" to Power(true),
    )

    /**
     * "channel down on the tv" yields Channel(-1) with no target, unlike volume. Inputs become
     * upper-case names with underscores ("a/v 2" to AV_2, "earc" to ARC), and a bare "input" gives
     * INPUT.
     */
    @Test fun channelInputAndMediaPhrases() = parsesTo(
        "channel up" to Channel(1),
        "next channel" to Channel(1),
        "channel down on the tv" to Channel(-1),
        "switch to hdmi 2" to SwitchInput("HDMI_2"),
        "hdmi one" to SwitchInput("HDMI_1"),
        "go to hdmi 1" to SwitchInput("HDMI_1"),
        "input" to SwitchInput("INPUT"),
        "change source to optical" to SwitchInput("OPTICAL"),
        "switch to a/v 2" to SwitchInput("AV_2"),
        "input earc" to SwitchInput("ARC"),
        "play" to Media("play"),
        "resume" to Media("play"),
        "start playing" to Media("play"),
        "start the music" to Media("play"),
        "pause" to Media("pause"),
        "play pause" to Media("play_pause"),
        "next track" to Media("next"),
        "skip back" to Media("previous"),
        "fast forward" to Media("fast_forward"),
        "rewind" to Media("rewind"),
        "stop" to Media("stop"),
    )

    /**
     * Typed text keeps its case and punctuation, and quotes are stripped. "look up the weather"
     * keeps "the" in the query. A target can come before the command ("on the roku open youtube")
     * or after it.
     */
    @Test fun textSearchAndAppPhrases() = parsesTo(
        "type hello world" to TypeText("hello world"),
        "type 'good night' on the tv" to TypeText("good night", "tv"),
        "on the tv, type Hello" to TypeText("Hello", "tv"),
        "dictate: Remember the milk, please" to TypeText("Remember the milk, please"),
        "search for stranger things" to Search("stranger things"),
        "search roku for cats" to Search("cats", "roku"),
        "search for cooking shows on the living room tv" to Search("cooking shows", "living room tv"),
        "find star wars on the kodi" to Search("star wars", "kodi"),
        "look up the weather" to Search("the weather"),
        "open netflix" to LaunchApp("netflix"),
        "start app netflix" to LaunchApp("netflix"),
        "launch the youtube app on the bedroom tv" to LaunchApp("youtube", "bedroom tv"),
        "on the roku open youtube" to LaunchApp("youtube", "roku"),
        "launch netflix on the pc" to LaunchApp("netflix", "pc"),
    )

    /**
     * A verb with nothing after it ("type", "search", "open") is Unrecognized and carries the
     * whole phrase, as is any text that matches no rule.
     */
    @Test fun sceneSwitchAndUnrecognizedPhrases() = parsesTo(
        "run movie night" to RunScene("movie night"),
        "open the movie night scene" to RunScene("movie night"),
        "start the goodnight routine" to RunScene("goodnight"),
        "activate scene work mode" to RunScene("work mode"),
        "run scene gaming hdmi" to RunScene("gaming hdmi"),
        "switch to bedroom tv" to SwitchDevice("bedroom tv"),
        "use the roku" to SwitchDevice("roku"),
        "control my pc" to SwitchDevice("pc"),
        "select remote soundbar" to SwitchDevice("soundbar"),
        "please" to Unrecognized("please"),
        "what's the weather" to Unrecognized("what's the weather"),
        "type" to Unrecognized("type"),
        "search" to Unrecognized("search"),
        "open" to Unrecognized("open"),
    )

    // ---- the dispatcher's routing, against recording devices ----

    private fun remote(id: String, name: String, type: String, vararg keys: String) = RemoteProfile(
        version = 1, id = id, name = name, deviceType = type, brand = "Test", protocol = "NEC",
        buttons = keys.associateWith { IrButton(command = 1) },
    )

    /**
     * The TV remote has VOL_UP but no VOL_DOWN. The soundbar has both volume keys and MUTE but no
     * POWER. The AC remote has only ON and OFF. Tests steer the routing by which remote holds
     * which button.
     */
    private val tvRemote = remote("ir-tv", "Living TV", "TV", "VOL_UP", "MUTE", "POWER", "CH_UP", "HDMI2", "PLAY")
    private val soundbar = remote("ir-sb", "Soundbar", "AUDIO", "VOL_UP", "VOL_DOWN", "MUTE")
    private val aircon = remote("ir-ac", "Bedroom AC", "AC", "ON", "OFF")
    /**
     * The Roku and the Kodi share a host but differ in port and protocol; only the Roku is given a
     * MAC address.
     */
    private val roku = WifiTvDevice("tv-roku", "Den Roku", "10.77.0.3", 8060, WifiTvProtocol.ROKU_ECP, "02:00:0a:4d:00:03")
    private val kodi = WifiTvDevice("tv-kodi", "Den Kodi", "10.77.0.3", 8080, WifiTvProtocol.KODI_RPC)
    /**
     * The one computer; whether it counts as online and active is set per context, not here.
     */
    private val pc = ComputerRow("pc-1", "Office PC", "10.77.0.2", 8443, "02:77:00:00:00:02", 1L)
    /**
     * Scene ids are the lower-cased names with spaces turned to dashes, e.g. "Work Mode" becomes
     * "work-mode", the form the scene assertions expect. Each scene has one zero-length WAIT step.
     */
    private val scenes = listOf("Movie Night", "Goodnight", "Work Mode").map {
        Scene(it.lowercase().replace(' ', '-'), it, steps = listOf(SceneStep(StepKind.WAIT, "", "", 0)))
    }

    /** What reached a device, in order: "ir:<remote>:<key>", "tv:<request>", "pc:<frame>", … */
    private val sent = mutableListOf<String>()
    /**
     * Lines from recordAction, as "<type> <target> <ok>". Unlike sent, say does not clear it, so
     * it grows through a test.
     */
    private val recorded = mutableListOf<String>()

    /**
     * Every request the WifiTvClient makes ends here instead of on the network. JSON-RPC bodies
     * are logged as method and params; other requests as HTTP method, path and query, e.g.
     * "tv:POST /keypress/VolumeUp".
     */
    private val tvHttp = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        val body = request.body?.let { Buffer().also(it::writeTo).readUtf8() }.orEmpty()
        // Plain regexes rather than a JSON parser. The params pattern stops at the first '}', so
        // only flat params objects are logged whole.
        val method = Regex("\"method\":\"([^\"]+)\"").find(body)?.groupValues?.get(1)
        val params = Regex("\"params\":(\\{[^}]*\\})").find(body)?.groupValues?.get(1)
        sent += "tv:" + (method?.let { "$it $params" } ?: "${request.method} ${request.url.encodedPath}" +
            (request.url.encodedQuery?.let { "?$it" } ?: ""))
        // /query/apps answers a fixed two-app list, so "youtube" resolves to id 837. Any JSON-RPC
        // call gets an OK result, and everything else gets an empty 200.
        val reply = when {
            request.url.encodedPath == "/query/apps" ->
                "<apps><app id=\"12\">Netflix</app><app id=\"837\">YouTube</app></apps>"
            method != null -> "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":\"OK\"}"
            else -> ""
        }
        Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body(reply.toResponseBody()).build()
    }.build()

    /**
     * Every sender reports success and appends to sent. requestPcFrame always answers with an
     * app.list holding one Notepad entry whose id is notepad.exe. The UDP wake packet is logged as
     * address and port only.
     */
    private val dispatcher = VoiceActionDispatcher(
        sendIr = { profile, key -> sent += "ir:${profile.name}:$key"; true },
        wifiTvClient = WifiTvClient(tvHttp, Dispatchers.Unconfined, udpSender = { address, port, _ -> sent += "wake:$address:$port" }),
        sendPcFrame = { frame -> sent += "pc:${frame.t} ${frame.d.values.joinToString(" ") { it.toString().trim('"') }}"; true },
        requestPcFrame = { frame ->
            sent += "pc?${frame.t}"
            val app = JsonObject(mapOf("id" to JsonPrimitive("notepad.exe"), "label" to JsonPrimitive("Notepad")))
            Frame(1, "app.list", null, JsonObject(mapOf("items" to JsonArray(listOf(app)))))
        },
        wakePc = { row -> sent += "wake:${row.id}"; true },
        runScene = { scene -> sent += "scene:${scene.id}"; true },
        onSwitchDevice = { device -> sent += "switch:${device.name}" },
        recordAction = { type, target, ok -> recorded += "$type $target $ok" },
    )

    /**
     * The first remote and the first TV are active unless activeRemote says otherwise. The one
     * computer is always listed, and it is marked active and online only when online is true.
     */
    private fun context(
        preferred: SwitcherKind,
        remotes: List<RemoteProfile> = emptyList(),
        tvs: List<WifiTvDevice> = emptyList(),
        online: Boolean = false,
        activeRemote: String? = remotes.firstOrNull()?.id,
    ) = VoiceDispatchContext(
        remotes = remotes, activeRemoteId = activeRemote, wifiTvs = tvs, activeWifiTvId = tvs.firstOrNull()?.id,
        computers = listOf(pc), activeComputerId = pc.id.takeIf { online }, isComputerOnline = online,
        scenes = scenes, preferredKind = preferred,
    )

    /** Dispatches [phrase] and returns what reached the devices. */
    private fun say(phrase: String, ctx: VoiceDispatchContext): List<String> {
        // Clearing first makes the returned list hold only this phrase's sends.
        sent.clear()
        // Parses and dispatches in one step, so these tests cover the parser and the dispatcher
        // together.
        runBlocking { dispatcher.dispatch(VoiceCommandParser.parse(phrase), ctx) }
        return sent.toList()
    }

    /**
     * Like say, but it returns the VoiceDispatchOutcome and leaves sent as it was.
     */
    private fun outcome(phrase: String, ctx: VoiceDispatchContext) =
        runBlocking { dispatcher.dispatch(VoiceCommandParser.parse(phrase), ctx) }

    /**
     * With the soundbar named, "down 2" sends its VOL_DOWN twice. With no name, the first remote
     * that has the key takes it, then the Roku, then the online computer.
     */
    @Test fun volumeGoesToTheNamedTargetThenRemotesThenTheTvThenThePc() {
        val all = context(SwitcherKind.IR, listOf(tvRemote, soundbar), listOf(roku), online = true)
        assertEquals(List(2) { "ir:Soundbar:VOL_DOWN" }, say("volume down 2 on the soundbar", all))
        // A named device without the button fails instead of trying another.
        assertTrue(outcome("volume up on the ac", all.copy(remotes = listOf(aircon, tvRemote))) is VoiceDispatchOutcome.Failed)
        // The AC remote is active here, being first, but has no VOL_UP; the computer is preferred
        // yet offline, so the soundbar gets the press.
        val noActive = context(SwitcherKind.COMPUTER, listOf(aircon, soundbar), listOf(roku))
        assertEquals(listOf("ir:Soundbar:VOL_UP"), say("volume up", noActive))
        // With no remote holding VOL_UP, the Roku gets one keypress per step: 3 for "up 3".
        assertEquals(List(3) { "tv:POST /keypress/VolumeUp" }, say("volume up 3", noActive.copy(remotes = listOf(aircon))))
        // The dispatcher caps the steps at 5.
        assertEquals(List(5) { "pc:media.cmd vol_up" }, say("volume up 9", context(SwitcherKind.IR, online = true)))
    }

    /**
     * Kodi has a call that sets mute, so "mute" sends SetMute true. The Roku only has a toggle
     * key, so "unmute" still sends VolumeMute. With IR preferred, the active TV remote's MUTE is
     * used over the Roku.
     */
    @Test fun muteSetsAKodiStateAndOtherwiseToggles() {
        assertEquals(listOf("tv:Application.SetMute {\"mute\":true}"), say("mute the tv", context(SwitcherKind.WIFI_TV, tvs = listOf(kodi))))
        assertEquals(listOf("tv:POST /keypress/VolumeMute"), say("unmute the tv", context(SwitcherKind.WIFI_TV, tvs = listOf(roku))))
        assertEquals(listOf("ir:Living TV:MUTE"), say("mute", context(SwitcherKind.IR, listOf(tvRemote), listOf(roku))))
    }

    @Test fun powerWakesComputersAndTvsAndFallsBackToTheTvThenRemotes() {
        val ctx = context(SwitcherKind.IR, listOf(aircon), listOf(roku))
        // "the pc" goes to wakePc with the computer row even though the context marks it offline.
        assertEquals(listOf("wake:pc-1"), say("wake up the pc", ctx))
        // The magic packet goes to port 9 of the broadcast address (a test setting may move it).
        assertTrue(say("turn on the tv", ctx).single().matches(Regex("wake:[0-9.]+:9")))
        // Switching the TV off is a Roku Power keypress, not a wake packet.
        assertEquals(listOf("tv:POST /keypress/Power"), say("turn the tv off", ctx))
        // A computer is never switched off by voice, and a named target does not fall back.
        assertEquals(emptyList<String>(), say("turn off the pc", ctx))
        // "the ac" picks the Bedroom AC remote, and switching off uses its OFF key, since it has
        // no POWER.
        assertEquals(listOf("ir:Bedroom AC:OFF"), say("turn off the ac", ctx))
        // An unnamed power with the computer preferred goes to the TV first, and to the remotes
        // only when there is no TV.
        val unnamed = context(SwitcherKind.COMPUTER, listOf(tvRemote), listOf(roku))
        assertEquals(listOf("tv:POST /keypress/Power"), say("power", unnamed))
        assertEquals(listOf("ir:Living TV:POWER"), say("power", unnamed.copy(wifiTvs = emptyList())))
        // The wake sent for "turn on the tv" is recorded as a WAKE press on the Roku, with true
        // for success.
        assertTrue(recorded.contains("tv.press Den Roku:WAKE true"))
    }

    @Test fun channelIsIrOnlyAndInputPrefersTheTvOnlyWhenItIsActive() {
        // With no active remote, the channel goes to the first remote holding CH_UP, passing over
        // the soundbar.
        assertEquals(listOf("ir:Living TV:CH_UP"), say("channel up", context(SwitcherKind.IR, listOf(soundbar, tvRemote), activeRemote = null)))
        // Without any remote, a channel change fails even though a TV is present.
        assertTrue(outcome("channel up", context(SwitcherKind.WIFI_TV, tvs = listOf(roku))) is VoiceDispatchOutcome.Failed)
        val both = context(SwitcherKind.IR, listOf(tvRemote), listOf(roku))
        // HDMI_2 from the parser maps to the remote's HDMI2 key. With IR preferred and the active
        // remote having that key, the remote wins; preferring the TV, or an active remote lacking
        // it, sends the Roku's InputHDMI2.
        assertEquals(listOf("ir:Living TV:HDMI2"), say("switch to hdmi 2", both))
        assertEquals(listOf("tv:POST /keypress/InputHDMI2"), say("switch to hdmi 2", both.copy(preferredKind = SwitcherKind.WIFI_TV)))
        assertEquals(listOf("tv:POST /keypress/InputHDMI2"), say("switch to hdmi 2", both.copy(remotes = listOf(soundbar))))
    }

    @Test fun mediaTriesThePreferredKindThenRemotesThenTheTvThenThePc() {
        val all = context(SwitcherKind.COMPUTER, listOf(tvRemote), listOf(roku), online = true)
        // The computer is preferred and online, so "pause" goes out as the play_pause media
        // command.
        assertEquals(listOf("pc:media.cmd play_pause"), say("pause", all))
        // The Roku gets its Play key for "pause" too.
        assertEquals(listOf("tv:POST /keypress/Play"), say("pause", all.copy(preferredKind = SwitcherKind.WIFI_TV)))
        assertEquals(listOf("ir:Living TV:PLAY"), say("play", all.copy(preferredKind = SwitcherKind.IR)))
        // The active soundbar lacks PLAY, so the Roku gets it instead.
        assertEquals(listOf("tv:POST /keypress/Play"), say("play", all.copy(preferredKind = SwitcherKind.IR, remotes = listOf(soundbar))))
        // Neither the TV remote nor the Roku takes "next" here, so it reaches the computer.
        assertEquals(listOf("pc:media.cmd next"), say("next track", all.copy(preferredKind = SwitcherKind.IR)))
    }

    @Test fun searchTextAndAppsGoToTheTvUnlessTheComputerIsNamedOrPreferred() {
        val ctx = context(SwitcherKind.WIFI_TV, tvs = listOf(roku), online = true)
        // The Roku searches by a browse request with the words as keyword.
        assertEquals(listOf("tv:POST /search/browse?keyword=cats"), say("search for cats", ctx))
        // On the computer a search is the text followed by an enter key press.
        assertEquals(listOf("pc:key.text cats", "pc:key.press enter click"), say("search for cats on the pc", ctx))
        // The Roku gets one Lit_ keypress per character: two for "hi".
        assertEquals(listOf("tv:POST /keypress/Lit_h", "tv:POST /keypress/Lit_i"), say("type hi", ctx))
        // With the computer preferred and no TV, the text goes as a single key.text frame.
        assertEquals(listOf("pc:key.text hi"), say("type hi", ctx.copy(preferredKind = SwitcherKind.COMPUTER, wifiTvs = emptyList())))
        // Opening an app on the Roku asks for its app list first, then launches the matched id.
        assertEquals(listOf("tv:GET /query/apps", "tv:POST /launch/837"), say("open youtube", ctx))
        // On the computer the app list is requested the same way, and the matched id notepad.exe
        // is launched.
        assertEquals(listOf("pc?app.list", "pc:app.launch notepad.exe"), say("launch notepad on the pc", ctx))
        // The launch is recorded with the app's name, not its id.
        assertTrue(recorded.contains("tv.press Den Roku:YouTube true"))
    }

    @Test fun scenesMatchByNameTiersAndSwitchingPicksTheDevice() {
        val ctx = context(SwitcherKind.IR, listOf(tvRemote), listOf(roku))
        // "goodnight" matches the Goodnight scene's whole name.
        assertEquals(listOf("scene:goodnight"), say("run goodnight", ctx))
        // A single word of the name is enough: "work" picks Work Mode.
        assertEquals(listOf("scene:work-mode"), say("run work", ctx))
        // "night" picks Movie Night, which has it as a whole word, over Goodnight, which only
        // contains it.
        assertEquals(listOf("scene:movie-night"), say("run night", ctx))
        // Extra words and a different order still find Work Mode.
        assertEquals(listOf("scene:work-mode"), say("run scene mode for work", ctx))
        // A name matching no scene fails and runs nothing.
        assertTrue(outcome("run party", ctx) is VoiceDispatchOutcome.Failed)
        // "the roku" selects the Den Roku device and reports it through onSwitchDevice.
        assertEquals(listOf("switch:Den Roku"), say("use the roku", ctx))
        // Cleared so the next check sees only the unrecognized phrase's record.
        recorded.clear()
        assertTrue(outcome("what's the weather", ctx) is VoiceDispatchOutcome.Unrecognized)
        // An unrecognized phrase is recorded by its kind, never by its text.
        assertEquals(listOf("voice.cmd Unrecognized false"), recorded)
    }

    /**
     * Case and surrounding spaces are ignored, and underscores count as spaces. An exact name
     * beats a prefix, a prefix beats a substring, and no match gives null.
     */
    @Test fun matchTvAppPrefersExactThenPrefixThenSubstring() {
        val apps = listOf(TvApp("1", "YouTube Kids"), TvApp("2", "YouTube"), TvApp("3", "Prime Video"), TvApp("4", "Netflix"))
        val match = { q: String -> dispatcher.matchTvApp(apps, q)?.id }
        assertEquals("2", match("youtube"))
        assertEquals("1", match("YouTube k"))
        assertEquals("3", match(" prime__video "))
        assertEquals("3", match("video"))
        assertEquals(null, match("hulu"))
    }

    /**
     * The gate applies only to LaunchApp while the computer is online, and only when the target is
     * missing, blank or "pc". A TV target, an offline computer or any other action needs no gate.
     */
    @Test fun onlyAppLaunchesThatMayReachTheOnlinePcAreGated() {
        val ctx = context(SwitcherKind.WIFI_TV, tvs = listOf(roku), online = true)
        assertTrue(VoiceActionDispatcher.requiresPcCommandGate(LaunchApp("notepad"), ctx))
        assertTrue(VoiceActionDispatcher.requiresPcCommandGate(LaunchApp("notepad", "pc"), ctx))
        assertTrue(VoiceActionDispatcher.requiresPcCommandGate(LaunchApp("netflix", " "), ctx))
        assertFalse(VoiceActionDispatcher.requiresPcCommandGate(LaunchApp("netflix", "roku"), ctx))
        assertFalse(VoiceActionDispatcher.requiresPcCommandGate(LaunchApp("notepad"), ctx.copy(isComputerOnline = false)))
        assertFalse(VoiceActionDispatcher.requiresPcCommandGate(TypeText("hi"), ctx))
    }
}
