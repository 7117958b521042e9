/*
 * Turns a parsed voice action into concrete commands for three kinds of device (IR remotes, Wi-Fi
 * TVs and a connected computer) and reports one outcome per action. dispatch picks a handler by
 * action type. Each handler resolves a device from the spoken target hint or from the context's
 * preferred kind and tries it first. If that fails, it walks a fixed fallback chain, unless the
 * user named a target. All sending goes through the injected lambdas and the WifiTvClient, and the
 * class keeps no mutable fields, so every call reads the device lists fresh from the context.
 * Wi-Fi TV presses, wakes, searches, text and app launches are recorded as "tv.press", and the
 * final result of each dispatch as "voice.cmd".
 */
package dev.ralvilia

import dev.ralvilia.data.Scene
import dev.ralvilia.data.VoiceAction
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.Frame
import dev.ralvilia.net.text
import dev.ralvilia.tv.TvApp
import dev.ralvilia.tv.TvKey
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import dev.ralvilia.tv.WifiTvProtocol
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Routes a parsed [VoiceAction] to the right executor and returns a [VoiceDispatchOutcome].
 * Every outcome is recorded via [recordAction] together with whether it succeeded.
 */
class VoiceActionDispatcher(
    private val sendIr: suspend (RemoteProfile, String) -> Boolean,
    private val wifiTvClient: WifiTvClient = WifiTvClient(),
    private val sendPcFrame: (Frame) -> Boolean = { false },
    /** Sends a frame to the computer and returns its reply, or null when none came. */
    private val requestPcFrame: suspend (Frame) -> Frame? = { null },
    private val wakePc: suspend (ComputerRow) -> Boolean = { false },
    /** Runs a scene and reports whether it succeeded. */
    private val runScene: suspend (Scene) -> Boolean = { false },
    private val onSwitchDevice: (SwitcherDevice) -> Unit = {},
    private val recordAction: suspend (kind: String, target: String, ok: Boolean) -> Unit =
        { _, _, _ -> },
    /** Permits loopback Wi-Fi TV hosts. */
    private val allowLoopbackTvHost: Boolean = false,
    /**
     * Hydrates a remote's real IR buttons on demand. A [RemoteProfile] with no
     * buttons is looked up by id; name matching doesn't need buttons, but the IR
     * send does. The default is null, in which case profiles are used as given.
     */
    private val resolveRemote: (suspend (remoteId: String) -> RemoteProfile?)? = null,
) {

    // The when is an expression with no else branch, so every VoiceAction subtype must have a
    // handler here. The handler alone decides the outcome; this method only maps it to a log
    // entry.
    suspend fun dispatch(action: VoiceAction, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
        val outcome = when (action) {
            is VoiceAction.Unrecognized -> VoiceDispatchOutcome.Unrecognized(action.rawText)
            is VoiceAction.SwitchDevice -> handleSwitchDevice(action.deviceQuery, ctx)
            is VoiceAction.RunScene -> handleRunScene(action.sceneQuery, ctx)
            is VoiceAction.VolumeDelta -> handleVolumeDelta(action, ctx)
            is VoiceAction.SetMute -> handleSetMute(action, ctx)
            is VoiceAction.Power -> handlePower(action, ctx)
            is VoiceAction.Channel -> handleChannel(action.delta, ctx)
            is VoiceAction.SwitchInput -> handleSwitchInput(action.input, ctx)
            is VoiceAction.Media -> handleMedia(action.command, ctx)
            is VoiceAction.Search -> handleSearch(action.query, action.target, ctx)
            is VoiceAction.TypeText -> handleTypeText(action.text, action.target, ctx)
            is VoiceAction.LaunchApp -> handleLaunchApp(action.appName, action.target, ctx)
        }
        // For Failed outcomes the recorded target is the human-readable reason. For Unrecognized
        // it is the action's class simple name, so the log stays non-empty even when no device was
        // involved.
        val recordedTarget = when (outcome) {
            is VoiceDispatchOutcome.Executed -> outcome.targetName
            is VoiceDispatchOutcome.Switched -> outcome.device.name
            is VoiceDispatchOutcome.Failed -> outcome.reason
            is VoiceDispatchOutcome.Unrecognized -> action::class.java.simpleName
        }
        // Only Executed and Switched count as success; Failed and Unrecognized are both logged
        // with ok = false.
        val ok = outcome is VoiceDispatchOutcome.Executed || outcome is VoiceDispatchOutcome.Switched
        // Runs once per dispatch, after the handler finishes. It comes on top of any "tv.press"
        // entries the handler already wrote for individual presses.
        recordAction("voice.cmd", recordedTarget, ok)
        return outcome
    }

    // Rebuilds the combined device list from the context on every call. Nothing is cached, so a
    // changed context takes effect on the next dispatch.
    private fun allDevices(ctx: VoiceDispatchContext): List<SwitcherDevice> =
        UniversalSwitchers.buildDevices(
            remotes           = ctx.remotes,
            activeRemoteId    = ctx.activeRemoteId,
            wifiTvs           = ctx.wifiTvs,
            activeWifiTvId    = ctx.activeWifiTvId,
            computers         = ctx.computers,
            activeComputerId  = ctx.activeComputerId,
            activeKind        = ctx.preferredKind,
        )

    // A non-blank hint goes to findMatch across all kinds. A null or blank hint picks the active
    // device of the preferred kind, else the first device of that kind. Null means nothing
    // matched, and each caller then applies its own fallbacks.
    private fun resolveTarget(targetHint: String?, ctx: VoiceDispatchContext): SwitcherDevice? {
        val all = allDevices(ctx)
        return if (!targetHint.isNullOrBlank()) {
            UniversalSwitchers.findMatch(all, targetHint, ctx.preferredKind)
        } else {
            // No hint → use preferred kind's current active device.
            when (ctx.preferredKind) {
                // When the active id names no Wi-Fi TV (for example, it is null), the first Wi-Fi
                // TV in the built list is used instead.
                SwitcherKind.WIFI_TV -> all.find { it.kind == SwitcherKind.WIFI_TV && it.id == ctx.activeWifiTvId }
                    ?: all.find { it.kind == SwitcherKind.WIFI_TV }
                // Without a hint, an offline computer is never chosen. With a hint, findMatch may
                // still return an offline computer, so handlers check isComputerOnline again
                // themselves.
                SwitcherKind.COMPUTER -> if (ctx.isComputerOnline) {
                    all.find { it.kind == SwitcherKind.COMPUTER && it.id == ctx.activeComputerId }
                        ?: all.find { it.kind == SwitcherKind.COMPUTER }
                } else null
                // Same active-then-first rule as for Wi-Fi TVs, applied to IR remotes.
                SwitcherKind.IR -> all.find { it.kind == SwitcherKind.IR && it.id == ctx.activeRemoteId }
                    ?: all.find { it.kind == SwitcherKind.IR }
            }
        }
    }


    // Remote-profile hydration, Wi-Fi TV lookup and key-sending, IR button matching and device
    // switching.
    private suspend fun hydrateRemote(profile: RemoteProfile): RemoteProfile {
        // A profile that already has buttons is returned unchanged, so the resolver is only
        // consulted for button-less profiles.
        if (profile.buttons.isNotEmpty()) return profile
        // If no resolver is configured or it returns null, the empty profile is kept, and
        // findIrButton will then find nothing on it.
        return resolveRemote?.invoke(profile.id) ?: profile
    }

    // Lookup by id in the context's list; if ids repeat, the first entry wins.
    private fun remoteFor(id: String, ctx: VoiceDispatchContext): RemoteProfile? =
        ctx.remotes.firstOrNull { it.id == id }

    // Lookup by id in the context's Wi-Fi TV list; the first entry wins on duplicate ids.
    private fun wifiTvFor(id: String, ctx: VoiceDispatchContext): WifiTvDevice? =
        ctx.wifiTvs.firstOrNull { it.id == id }

    // A hint is matched only against Wi-Fi TV entries. A blank or unmatched hint falls back to the
    // active Wi-Fi TV, then the first saved one. An empty list gives null.
    private fun activeOrFirstWifiTv(targetHint: String?, ctx: VoiceDispatchContext): WifiTvDevice? {
        if (!targetHint.isNullOrBlank()) {
            val all = allDevices(ctx).filter { it.kind == SwitcherKind.WIFI_TV }
            val match = UniversalSwitchers.findMatch(all, targetHint, SwitcherKind.WIFI_TV)
            // When the hint matches, this returns straight away, even if the id lookup yields
            // null; the active/first fallback is not tried in that case.
            if (match != null) return wifiTvFor(match.id, ctx)
        }
        return ctx.wifiTvs.firstOrNull { it.id == ctx.activeWifiTvId } ?: ctx.wifiTvs.firstOrNull()
    }

    // Candidates are tried in the order given, so an earlier candidate wins even if a later one
    // appears first in the profile. Comparison ignores case, and the profile's own key spelling is
    // returned: candidate "VOL_UP" against key "vol_up" returns "vol_up", which is then passed to
    // sendIr.
    private fun findIrButton(profile: RemoteProfile, vararg candidates: String): String? {
        for (candidate in candidates) {
            val match = profile.buttons.keys.firstOrNull { it.equals(candidate, ignoreCase = true) }
            if (match != null) return match
        }
        return null
    }

    private suspend fun sendWifiTvKey(tv: WifiTvDevice, key: TvKey): Boolean {
        // A rejected host returns false before any network call and writes no "tv.press" record.
        if (!isAllowedTvHttpHost(tv.host, allowLoopbackTvHost)) return false
        // Cancellation is rethrown so coroutine cancellation still reaches the caller. Any other
        // exception becomes a failed press instead of aborting the fallback chain.
        val ok = try {
            wifiTvClient.sendKey(tv, key)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        // The record target is "name:KEY", for example "Living Room:VOLUME_UP".
        recordAction("tv.press", "${tv.name}:${key.name}", ok)
        return ok
    }

    // Only selects a device; nothing is sent. Online status is not checked, so an offline computer
    // can still be switched to if findMatch returns it.
    private fun handleSwitchDevice(query: String, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
        val devices = allDevices(ctx)
        val match = UniversalSwitchers.findMatch(devices, query, ctx.preferredKind)
            ?: return VoiceDispatchOutcome.Failed("No matching device for '$query'")
        // The callback fires before the outcome is returned, so the selection change happens even
        // though logging comes later in dispatch.
        onSwitchDevice(match)
        return VoiceDispatchOutcome.Switched(match)
    }

    // Finds the scene matching a spoken query, trying progressively looser matches, then runs it.
    private suspend fun handleRunScene(query: String, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
        // Both the query and the scene names go through normalizeQuery, so "Movie_Night" and
        // "movie-night" both become "movie night" and compare equal. The tiers run exact name,
        // prefix, substring, exact id, then token overlap. The first tier that finds anything
        // wins, and within a tier the first scene in list order wins.
        val q = normalizeQuery(query)
        val scene = ctx.scenes.firstOrNull { normalizeQuery(it.name) == q }
            ?: ctx.scenes.firstOrNull { normalizeQuery(it.name).startsWith(q) }
            ?: ctx.scenes.firstOrNull { normalizeQuery(it.name).contains(q) }
            ?: ctx.scenes.firstOrNull { q.isNotEmpty() && normalizeQuery(it.id) == q }
            ?: run {
                // Token-overlap fallback: pick the scene whose name words contain the most query tokens.
                val tokens = q.split(' ').filter { it.length > 1 }
                // Counts the query tokens that occur as a substring of any word in the scene name.
                // Query "turn bedroom lights" against "Bedroom Lights" scores 2, from "bedroom"
                // and "lights". Single-character tokens were filtered out above so they cannot
                // inflate the score.
                fun score(s: Scene): Int {
                    val words = normalizeQuery(s.name).split(' ')
                    return tokens.count { t -> words.any { it.contains(t) } }
                }
                // On a tie, maxByOrNull keeps the first scene with the top score. A best score of
                // 0 is rejected, so unrelated words never pick a scene, and an empty scene list
                // gives null.
                ctx.scenes.maxByOrNull(::score)?.takeIf { score(it) > 0 }
            }
            ?: return VoiceDispatchOutcome.Failed("No scene matching '$query'")
        // A scene that matched but whose run reports false becomes Failed naming the scene, and no
        // other scene is tried.
        val ok = runScene(scene)
        return if (ok) VoiceDispatchOutcome.Executed(scene.name, "scene:${scene.id}")
        else VoiceDispatchOutcome.Failed("Failed to run scene '${scene.name}'")
    }


    /**
     * Adjusts the volume on the resolved target. Without a usable named target it falls back to an
     * audio/TV/set-top remote, then the active or first Wi-Fi TV, then the online computer.
     */
    private suspend fun handleVolumeDelta(action: VoiceAction.VolumeDelta, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
            // The absolute delta is clamped to 1..5 presses. A delta of 0 still sends one press,
            // and -8 sends five.
            val steps  = kotlin.math.abs(action.delta).coerceIn(1, 5)
            // A delta of 0 counts as "up", because the sign test uses >= 0.
            val irCmds = if (action.delta >= 0) arrayOf("VOL_UP","VOLUME_UP","VOL+") else arrayOf("VOL_DOWN","VOLUME_DOWN","VOL-")
            val tvKey  = if (action.delta >= 0) TvKey.VOLUME_UP else TvKey.VOLUME_DOWN
            val pcCmd  = if (action.delta >= 0) "vol_up" else "vol_down"

            // A named target is tried first. Without a hint, the preferred kind's active device
            // stands in as the first choice.
            val resolved = resolveTarget(action.target, ctx)

            if (resolved != null) {
                when (resolved.kind) {
                    SwitcherKind.IR -> {
                        // An id that no longer matches a saved remote skips the IR attempt without
                        // an error.
                        val remote = remoteFor(resolved.id, ctx)
                        if (remote != null) {
                            val hydrated = hydrateRemote(remote)
                            val btn = findIrButton(hydrated, *irCmds)
                            if (btn != null) {
                                var allOk = true
                                // All steps are sent even after one fails. Only a fully successful
                                // run returns Executed; a partial failure falls through, and later
                                // stages may press again on another device.
                                repeat(steps) { if (!sendIr(hydrated, btn)) allOk = false }
                                if (allOk) return VoiceDispatchOutcome.Executed(hydrated.name, btn)
                            }
                        }
                    }
                    SwitcherKind.WIFI_TV -> {
                        val tv = wifiTvFor(resolved.id, ctx)
                        if (tv != null) {
                            var allOk = true
                            // Each press goes through sendWifiTvKey, so each one is checked
                            // against the host rule and recorded separately.
                            repeat(steps) { if (!sendWifiTvKey(tv, tvKey)) allOk = false }
                            if (allOk) return VoiceDispatchOutcome.Executed(tv.name, tvKey.name)
                        }
                    }
                    SwitcherKind.COMPUTER -> {
                        if (ctx.isComputerOnline) {
                            var allSent = true
                            // Each step is its own "media.cmd" frame, sent only while the computer
                            // is online.
                            repeat(steps) { if (!sendPcFrame(DesktopCommands.action("media.cmd", pcCmd))) allSent = false }
                            if (allSent) return VoiceDispatchOutcome.Executed(resolved.name, pcCmd)
                        }
                    }
                }
                // If the user named the device, a failure stops here. With no hint, the fallbacks
                // below run, and they may try the same device again.
                if (!action.target.isNullOrBlank()) {
                    return VoiceDispatchOutcome.Failed("Target '${resolved.name}' could not adjust volume")
                }
            }

            // The IR fallback only covers AUDIO, TV and SET_TOP_BOX remotes, in context order.
            // Remotes with no volume button are skipped.
            for (summary in ctx.remotes.filter { it.deviceType in setOf("AUDIO","TV","SET_TOP_BOX") }) {
                val hydrated = hydrateRemote(summary)
                val btn = findIrButton(hydrated, *irCmds) ?: continue
                var allOk = true
                repeat(steps) { if (!sendIr(hydrated, btn)) allOk = false }
                if (allOk) return VoiceDispatchOutcome.Executed(hydrated.name, btn)
            }

            // The next fallback is the active Wi-Fi TV, else the first saved one.
            activeOrFirstWifiTv(null, ctx)?.let { tv ->
                var allOk = true
                repeat(steps) { if (!sendWifiTvKey(tv, tvKey)) allOk = false }
                if (allOk) return VoiceDispatchOutcome.Executed(tv.name, tvKey.name)
            }

            if (ctx.isComputerOnline) {
                var allSent = true
                repeat(steps) { if (!sendPcFrame(DesktopCommands.action("media.cmd", pcCmd))) allSent = false }
                if (allSent) {
                    // The outcome uses the active computer's name, or "PC" when the active id
                    // matches no saved computer.
                    val name = ctx.computers.find { it.id == ctx.activeComputerId }?.name ?: "PC"
                    return VoiceDispatchOutcome.Executed(name, pcCmd)
                }
            }
            // Reached when every stage was skipped or reported a failed send.
            return VoiceDispatchOutcome.Failed("No volume control target available")
    }

    // Mute follows the same order as volume: named or preferred target, then IR remotes, then
    // Wi-Fi TV, then computer. It always sends a single press. Only the Kodi RPC path honours an
    // explicit on/off state; the IR "MUTE" button and the computer's "mute" command are sent the
    // same way whatever action.muted says.
    @Suppress("CyclomaticComplexMethod")
    private suspend fun handleSetMute(
        action: VoiceAction.SetMute,
        ctx: VoiceDispatchContext,
    ): VoiceDispatchOutcome {
        // 1. Target hint → resolve device
        val resolved = resolveTarget(action.target, ctx)
        if (resolved != null) {
            when (resolved.kind) {
                SwitcherKind.WIFI_TV -> {
                    val tv = wifiTvFor(resolved.id, ctx)
                    // The TV path is reported as "MUTE" even when an explicit Kodi mute state was
                    // set.
                    if (tv != null && dispatchWifiTvMute(tv, action.muted)) {
                        return VoiceDispatchOutcome.Executed(tv.name, "MUTE")
                    }
                }
                SwitcherKind.COMPUTER -> {
                    // Only route mute to a computer that is actually connected, not just named.
                    val muteSent = ctx.isComputerOnline &&
                        sendPcFrame(DesktopCommands.action("media.cmd", "mute"))
                    if (muteSent) {
                        return VoiceDispatchOutcome.Executed(resolved.name, "mute")
                    }
                }
                SwitcherKind.IR -> {
                    val remote = remoteFor(resolved.id, ctx)
                    if (remote != null) {
                        val hydrated = hydrateRemote(remote)
                        // "MUTE" is the only candidate, matched case-insensitively.
                        val btn = findIrButton(hydrated, "MUTE")
                        if (btn != null) {
                            val sent = sendIr(hydrated, btn)
                            if (sent) return VoiceDispatchOutcome.Executed(hydrated.name, btn)
                        }
                    }
                }
            }
            // Named target failed to mute — do not silently fall through to an unrelated device.
            if (!action.target.isNullOrBlank()) {
                // Names the resolved device, not the raw hint, so the message shows which saved
                // device was matched.
                return VoiceDispatchOutcome.Failed("Target '${resolved.name}' could not mute")
            }
        }

        // 2. IR fallback — TV/AUDIO/SET_TOP_BOX remotes with a MUTE button
        val irDevices = ctx.remotes.filter { it.deviceType in setOf("TV", "AUDIO", "SET_TOP_BOX") }
        // Remotes are tried in context order; the first one whose MUTE send succeeds wins.
        for (irDevice in irDevices) {
            val hydrated = hydrateRemote(irDevice)
            val btn = findIrButton(hydrated, "MUTE")
            if (btn != null) {
                val sent = sendIr(hydrated, btn)
                if (sent) return VoiceDispatchOutcome.Executed(hydrated.name, btn)
            }
        }

        // 3. Wi-Fi TV active/first
        val wifiTv = activeOrFirstWifiTv(null, ctx)
        // When the earlier stages targeted this same TV, it can be tried a second time here.
        if (wifiTv != null && dispatchWifiTvMute(wifiTv, action.muted)) {
            return VoiceDispatchOutcome.Executed(wifiTv.name, "MUTE")
        }

        // 4. Desktop active
        val muteSent = ctx.isComputerOnline &&
            sendPcFrame(DesktopCommands.action("media.cmd", "mute"))
        if (muteSent) {
            // The name comes from the active computer, or "PC" when none matches.
            val activeComputer = ctx.computers.firstOrNull { it.id == ctx.activeComputerId }
            return VoiceDispatchOutcome.Executed(activeComputer?.name ?: "PC", "mute")
        }

        return VoiceDispatchOutcome.Failed("No mute target available")
    }

    // Kodi RPC TVs with a non-null muted get an explicit setMute call. Every other case presses
    // the MUTE key, which toggles. Either way the press is recorded as "name:MUTE".
    private suspend fun dispatchWifiTvMute(
        tv: WifiTvDevice,
        muted: Boolean?,
    ): Boolean {
        if (!isAllowedTvHttpHost(tv.host, allowLoopbackTvHost)) return false
        // Cancellation is propagated; any other failure counts as an unsuccessful press.
        val success = try {
            if (muted != null && tv.protocol == WifiTvProtocol.KODI_RPC) {
                wifiTvClient.setMute(tv, muted)
            } else {
                wifiTvClient.sendKey(tv, TvKey.MUTE)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
        recordAction("tv.press", "${tv.name}:MUTE", success)
        return success
    }

    // A power command tries the resolved target first, then falls back to the active or first
    // Wi-Fi TV and then to the IR remotes.
    private suspend fun handlePower(action: VoiceAction.Power, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
        // What button to grope for in an IR remote, by intent.
        val candidates = when (action.on) {
            // Discrete ON codes come before the POWER toggle, so "turn on" does not accidentally
            // switch a device off when an ON button exists.
            true -> arrayOf("ON", "POWER_ON", "POWER", "PWR")
            // The OFF order mirrors the ON order: discrete OFF codes first, then the toggles.
            false -> arrayOf("OFF", "POWER_OFF", "POWER", "PWR")
            // With no stated direction the toggle comes first, and the discrete codes are only a
            // last resort.
            null -> arrayOf("POWER", "PWR", "ON", "OFF")
        }
        // 1) If a device was explicitly targeted — try it according to its type.
        val target = resolveTarget(action.target, ctx)
        // A null target means neither the hint nor the preferred-kind lookup found anything, so
        // the fallbacks below run.
        if (target != null) {
            when (target.kind) {
                SwitcherKind.COMPUTER -> {
                    val row = ctx.computers.firstOrNull { it.id == target.id }
                    // A computer is only woken when the command is "on", it has a saved row, its
                    // macs are non-blank, and wakePc succeeds. "Off" and toggle requests for a
                    // computer take the named-target failure or the fallbacks.
                    if (action.on == true && row != null && row.macs.isNotBlank() && wakePc(row)) {
                        return VoiceDispatchOutcome.Executed(row.name, "wake")
                    }
                    // Computers can only be woken here; anything else falls through.
                }
                SwitcherKind.IR -> {
                    val profile = remoteFor(target.id, ctx)
                    if (profile != null) {
                        val hydrated = hydrateRemote(profile)
                        // LG28_WALL profiles get the literal ON, OFF or POWER string without
                        // checking the button map. All other profiles go through the candidate
                        // list.
                        val key = if (hydrated.acProtocol == "LG28_WALL") {
                            // Wall AC: send ON/OFF/POWER directly instead of
                            // looking up a button.
                            when (action.on) { false -> "OFF"; true -> "ON"; null -> "POWER" }
                        } else {
                            findIrButton(hydrated, *candidates)
                        }
                        if (key != null && sendIr(hydrated, key)) {
                            return VoiceDispatchOutcome.Executed(hydrated.name, key)
                        }
                    }
                }
                SwitcherKind.WIFI_TV -> {
                    val tv = wifiTvFor(target.id, ctx)
                    if (tv != null) {
                        // "On" with a saved MAC sends a network wake, recorded as "name:WAKE".
                        // Every other case presses the POWER key, including "off". The outcome
                        // detail is "POWER_ON" whenever on is true, whichever path was used.
                        val ok = if (action.on == true && tv.macAddress.isNotBlank()) {
                            val woke = try {
                                wifiTvClient.wake(tv.macAddress)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                false
                            }
                            recordAction("tv.press", "${tv.name}:WAKE", woke)
                            woke
                        } else {
                            sendWifiTvKey(tv, TvKey.POWER)
                        }
                        if (ok) return VoiceDispatchOutcome.Executed(tv.name, if (action.on == true) "POWER_ON" else "POWER")
                    }
                }
            }
            // If the user named the device, a failure stops here; an unnamed resolution falls
            // through to the fallbacks.
            if (!action.target.isNullOrBlank()) {
                // The user named the device — don't fall back to other devices.
                return VoiceDispatchOutcome.Failed("Target '${target.name}' could not handle power")
            }
        }
        // 2) Fall back to the active Wi-Fi TV, then to any IR remote with a power button.
        val active = activeOrFirstWifiTv(null, ctx)
        // The fallback Wi-Fi TV gets the POWER key whatever action.on says. It is tried before any
        // IR remote, so a TV that accepts the key ends the search.
        if (active != null && sendWifiTvKey(active, TvKey.POWER)) {
            return VoiceDispatchOutcome.Executed(active.name, "POWER")
        }
        // Every remote is considered here, whatever its deviceType, in context order, using the
        // same candidate list as the targeted path.
        for (remote in ctx.remotes) {
            val hydrated = hydrateRemote(remote)
            val key = findIrButton(hydrated, *candidates)
            if (key != null && sendIr(hydrated, key)) {
                return VoiceDispatchOutcome.Executed(hydrated.name, key)
            }
        }
        return VoiceDispatchOutcome.Failed("No power target available")
    }


    // The channel-change and input-switch handling.
    private suspend fun handleChannel(delta: Int, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
        // Only the sign matters: 0 counts as "up", and exactly one press is sent whatever the
        // magnitude.
        val keys = if (delta >= 0) {
            arrayOf("CH_UP", "CHANNEL_UP", "CH+")
        } else {
            arrayOf("CH_DOWN", "CHANNEL_DOWN", "CH-")
        }
        // Active remote first, then the other TV-like remotes, then everything else.
        val activeRemote = ctx.activeRemoteId?.let { remoteFor(it, ctx) }
        // Example: remotes [AC, TV, set-top box] with the set-top box active are tried as [set-top
        // box, TV, AC]. If the active id matches no remote, the active entry is null and nothing
        // is excluded from the two filtered groups.
        val ordered = buildList {
            activeRemote?.let(::add)
            addAll(ctx.remotes.filter { it.id != activeRemote?.id && it.deviceType in setOf("TV", "SET_TOP_BOX") })
            addAll(ctx.remotes.filter { it.id != activeRemote?.id && it.deviceType !in setOf("TV", "SET_TOP_BOX") })
        }
        for (summary in ordered) {
            val profile = hydrateRemote(summary)
            // Remotes with no channel button are skipped without sending anything.
            val btn = findIrButton(profile, *keys) ?: continue
            if (sendIr(profile, btn)) return VoiceDispatchOutcome.Executed(profile.name, btn)
        }
        return VoiceDispatchOutcome.Failed("No channel-capable IR remote available")
    }

    private suspend fun handleSwitchInput(input: String, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
        // " hdmi_1 " becomes "HDMI_1", which is then compared against TvKey entry names.
        val normalized = input.trim().uppercase()
        // Any name with no TvKey entry of exactly that name falls back to the generic INPUT key.
        val tvKey = TvKey.entries.firstOrNull { it.name == normalized } ?: TvKey.INPUT
        val irCandidates = if (normalized == "INPUT") {
            arrayOf("INPUT", "SOURCE", "TV_INPUT", "HDMI")
        } else {
            // "HDMI_1" yields ["HDMI_1", "HDMI1", "INPUT", "SOURCE"], so a remote that lacks a
            // direct source button still gets a generic input press.
            arrayOf(normalized, normalized.replace("_", ""), "INPUT", "SOURCE")
        }

        // Prefer the Wi-Fi TV when the context resolves to one.
        if (ctx.preferredKind == SwitcherKind.WIFI_TV) {
            // The TV is only tried first when the preferred kind is WIFI_TV; the active TV wins,
            // else the first saved one.
            val tv = activeOrFirstWifiTv(targetHint = null, ctx = ctx)
            if (tv != null && sendWifiTvKey(tv, tvKey)) {
                return VoiceDispatchOutcome.Executed(tv.name, tvKey.name)
            }
        }

        // The active remote is tried first, then every other remote in context order.
        val profile = ctx.activeRemoteId?.let { remoteFor(it, ctx) }
        val ordered = buildList {
            profile?.let(::add)
            addAll(ctx.remotes.filter { it.id != profile?.id })
        }
        for (summary in ordered) {
            val hydrated = hydrateRemote(summary)
            // Remotes with none of the candidate buttons are skipped.
            val btn = findIrButton(hydrated, *irCandidates) ?: continue
            if (sendIr(hydrated, btn)) return VoiceDispatchOutcome.Executed(hydrated.name, btn)
        }
        // Last-ditch: try any Wi-Fi TV even if the context resolver
        // didn't pick one.
        val tv = activeOrFirstWifiTv(targetHint = null, ctx = ctx)
        if (tv != null && sendWifiTvKey(tv, tvKey)) {
            return VoiceDispatchOutcome.Executed(tv.name, tvKey.name)
        }
        return VoiceDispatchOutcome.Failed("No device accepted input switch '$normalized'")
    }

    /**
     * Executes a media command by surface: PC frame, Wi-Fi TV key, or IR button
     * matched against active remote, then the other remotes, then TV and PC fallbacks.
     */
    private suspend fun handleMedia(command: String, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
        // Trimmed and lowercased, so "Play " becomes "play" before the mappings below.
        val cmd = command.trim().lowercase()
        // "play" and "pause" both map to the toggle key. Commands with no TV key, such as next or
        // stop, skip every Wi-Fi TV step.
        val tvKey = when (cmd) {
            "play", "pause", "play_pause" -> TvKey.PLAY_PAUSE
            "rewind" -> TvKey.REWIND
            "fast_forward" -> TvKey.FAST_FORWARD
            else -> null
        }
        // The computer understands only play_pause, next and prev. Rewind, fast_forward and stop
        // have no computer command.
        val pcCmd = when (cmd) {
            "play", "pause", "play_pause" -> "play_pause"
            "next" -> "next"
            "prev", "previous" -> "prev"
            else -> null
        }
        // Unlisted commands fall back to their uppercased form, for example "prev" gives ["PREV"]
        // and "mute" gives ["MUTE"].
        val irKeys = when (cmd) {
            "play" -> arrayOf("PLAY", "PLAY_PAUSE")
            "pause" -> arrayOf("PAUSE", "PLAY_PAUSE")
            "play_pause" -> arrayOf("PLAY_PAUSE", "PLAY", "PAUSE")
            "next" -> arrayOf("NEXT", "SKIP_FORWARD", "FAST_FORWARD")
            "previous" -> arrayOf("PREVIOUS", "PREV", "SKIP_BACK", "REWIND")
            "rewind" -> arrayOf("REWIND", "REV")
            "fast_forward" -> arrayOf("FAST_FORWARD", "FFWD", "FWD")
            "stop" -> arrayOf("STOP")
            else -> arrayOf(cmd.uppercase())
        }

        // The preferred surface comes first: the computer only when it is preferred, online and
        // has a mapping for the command.
        if (ctx.preferredKind == SwitcherKind.COMPUTER && ctx.isComputerOnline && pcCmd != null) {
            if (sendPcFrame(DesktopCommands.action("media.cmd", pcCmd))) {
                val pcName = ctx.computers.find { it.id == ctx.activeComputerId }?.name ?: "PC"
                return VoiceDispatchOutcome.Executed(pcName, pcCmd)
            }
        }

        // A preferred Wi-Fi TV is tried next, only when the command maps to a TV key.
        if (ctx.preferredKind == SwitcherKind.WIFI_TV && tvKey != null) {
            activeOrFirstWifiTv(null, ctx)?.let { tv ->
                if (sendWifiTvKey(tv, tvKey)) return VoiceDispatchOutcome.Executed(tv.name, tvKey.name)
            }
        }

        val active = ctx.activeRemoteId?.let { remoteFor(it, ctx) }
        // The active remote comes first when its id resolves; listOfNotNull drops it otherwise,
        // and then no remote is excluded from the rest.
        val orderedRemotes = listOfNotNull(active) + ctx.remotes.filter { it.id != active?.id }
        for (summary in orderedRemotes) {
            val profile = hydrateRemote(summary)
            val btn = findIrButton(profile, *irKeys)
            if (btn != null && sendIr(profile, btn)) {
                return VoiceDispatchOutcome.Executed(profile.name, btn)
            }
        }

        // The Wi-Fi TV fallback runs for any preferred kind, so a preferred TV that already failed
        // is tried again.
        if (tvKey != null) {
            activeOrFirstWifiTv(null, ctx)?.let { tv ->
                if (sendWifiTvKey(tv, tvKey)) return VoiceDispatchOutcome.Executed(tv.name, tvKey.name)
            }
        }

        // The computer fallback also runs regardless of the preferred kind, as long as it is
        // online and the command has a computer mapping.
        if (ctx.isComputerOnline && pcCmd != null) {
            if (sendPcFrame(DesktopCommands.action("media.cmd", pcCmd))) {
                val pcName = ctx.computers.find { it.id == ctx.activeComputerId }?.name ?: "PC"
                return VoiceDispatchOutcome.Executed(pcName, pcCmd)
            }
        }

        return VoiceDispatchOutcome.Failed("No media device accepted '$cmd'")
    }

    // A spoken search tries the Wi-Fi TV first, then falls back to typing the query on the PC.
    private suspend fun handleSearch(
        query: String,
        target: String?,
        ctx: VoiceDispatchContext,
    ): VoiceDispatchOutcome {
        // The query is trimmed before both the empty check and sending, so whitespace-only queries
        // are rejected.
        val clean = query.trim()
        if (clean.isEmpty()) return VoiceDispatchOutcome.Failed("Empty search query")

        // Resolves the named device, or the preferred kind's active device when no hint is given.
        val device = resolveTarget(target, ctx)
        // The TV is skipped when the PC was targeted, or when nothing was named, the PC is preferred and no TV is known.
        if (device?.kind != SwitcherKind.COMPUTER && (target != null || ctx.preferredKind != SwitcherKind.COMPUTER || ctx.wifiTvs.isNotEmpty())) {
            // A resolved Wi-Fi TV is used directly. Any other case, or an id that no longer
            // resolves, falls back to the hint-matched, active or first TV.
            val tv = when {
                device?.kind == SwitcherKind.WIFI_TV -> {
                    wifiTvFor(device.id, ctx) ?: activeOrFirstWifiTv(target, ctx)
                }
                else -> activeOrFirstWifiTv(target, ctx)
            }
            // A missing TV or rejected host skips the TV attempt without writing a "tv.press"
            // record.
            if (tv != null && isAllowedTvHttpHost(tv.host, allowLoopbackTvHost)) {
                val ok = try {
                    wifiTvClient.search(tv, clean)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    false
                }
                recordAction("tv.press", "${tv.name}:search", ok)
                if (ok) return VoiceDispatchOutcome.Executed(tv.name, "search:$clean")
            }
        }

        // The computer is skipped when a Wi-Fi TV was resolved, so a named TV never leaks the
        // query to the PC.
        if (ctx.isComputerOnline && device?.kind != SwitcherKind.WIFI_TV) {
            val typed = sendPcFrame(DesktopCommands.text(clean))
            // Enter is only sent after the text frame was accepted, and both frames must succeed
            // for an Executed outcome.
            val entered = typed && sendPcFrame(DesktopCommands.key("enter"))
            if (entered) {
                val pcName = ctx.computers.firstOrNull { it.id == ctx.activeComputerId }?.name ?: "PC"
                return VoiceDispatchOutcome.Executed(pcName, "search:$clean")
            }
        }

        return VoiceDispatchOutcome.Failed("No Wi-Fi TV or online PC available for search")
    }


    // Types text on a Wi-Fi TV or the active computer, trying the TV first when it is the preferred target.
    private suspend fun handleTypeText(
        text: String,
        target: String?,
        ctx: VoiceDispatchContext,
    ): VoiceDispatchOutcome {
        // Only a truly empty string is rejected. Unlike search, the text is not trimmed, so
        // whitespace is typed as given.
        if (text.isEmpty()) {
            return VoiceDispatchOutcome.Failed("Empty text payload")
        }
        val resolved = resolveTarget(target, ctx)
        // The TV is preferred when the resolution lands on a Wi-Fi TV, or when no target was given
        // and the preferred kind is WIFI_TV.
        val preferTv = resolved?.kind == SwitcherKind.WIFI_TV ||
            (target == null && ctx.preferredKind == SwitcherKind.WIFI_TV)
        if (preferTv) {
            val tv = when {
                resolved != null && resolved.kind == SwitcherKind.WIFI_TV ->
                    wifiTvFor(resolved.id, ctx) ?: activeOrFirstWifiTv(target, ctx)
                else -> activeOrFirstWifiTv(target, ctx)
            }
            if (tv != null && isAllowedTvHttpHost(tv.host, allowLoopbackTvHost)) {
                val ok = try {
                    wifiTvClient.sendText(tv, text)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    false
                }
                recordAction("tv.press", "${tv.name}:text", ok)
                // The outcome detail keeps only the first 24 characters of the text.
                if (ok) return VoiceDispatchOutcome.Executed(tv.name, "text:${text.take(24)}")
            }
        }
        // The computer is used when it is online and the resolution did not land on a Wi-Fi TV.
        if (ctx.isComputerOnline && resolved?.kind != SwitcherKind.WIFI_TV && sendPcFrame(DesktopCommands.text(text))) {
            val pcName = ctx.computers.firstOrNull { it.id == ctx.activeComputerId }?.name ?: "PC"
            return VoiceDispatchOutcome.Executed(pcName, "text:${text.take(24)}")
        }
        // A named target that is not a Wi-Fi TV stops here rather than typing on a TV the user did
        // not ask for.
        if (target != null && resolved?.kind != SwitcherKind.WIFI_TV) {
            return VoiceDispatchOutcome.Failed("No keyboard target online or saved")
        }
        // Reached with no target, or a target resolved to a TV. When the TV was already tried
        // above, it gets a second attempt here.
        val device = activeOrFirstWifiTv(target, ctx)
            ?: return VoiceDispatchOutcome.Failed("No keyboard target online or saved")
        if (!isAllowedTvHttpHost(device.host, allowLoopbackTvHost)) {
            return VoiceDispatchOutcome.Failed("No keyboard target online or saved")
        }
        val sent = try {
            wifiTvClient.sendText(device, text)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
        recordAction("tv.press", "${device.name}:text", sent)
        return if (sent) {
            VoiceDispatchOutcome.Executed(device.name, "text:${text.take(24)}")
        } else {
            VoiceDispatchOutcome.Failed("No keyboard target online or saved")
        }
    }

    // Looks up the app by name on a Wi-Fi TV's app list and launches it there. Otherwise it asks
    // the computer for its app list and launches the match on the PC. A missing app, a failed list
    // fetch and a failed launch all end in the same "not found" failure.
    private suspend fun handleLaunchApp(
        appName: String,
        target: String?,
        ctx: VoiceDispatchContext,
    ): VoiceDispatchOutcome {
        val query = appName.trim()
        if (query.isEmpty()) return VoiceDispatchOutcome.Failed("Empty app name")

        val resolved = resolveTarget(targetHint = target, ctx = ctx)
        // Skip the TV when the target is a computer, or no target was given and an online PC is preferred.
        val preferPc = resolved?.kind == SwitcherKind.COMPUTER ||
            (target == null && ctx.preferredKind == SwitcherKind.COMPUTER && ctx.isComputerOnline)
        // A computer target, or a preferred online PC with no target, leaves tv null, so no TV app
        // lookup happens.
        val tv = if (preferPc) {
            null
        } else {
            resolved?.takeIf { it.kind == SwitcherKind.WIFI_TV }?.let { wifiTvFor(it.id, ctx) }
                ?: activeOrFirstWifiTv(target, ctx)
        }

        // A missing TV, a rejected host or a list-fetch exception all count as "no match".
        // Cancellation is still rethrown.
        val matchedTvApp = when {
            tv == null || !isAllowedTvHttpHost(tv.host, allowLoopbackTvHost) -> null
            else -> try {
                matchTvApp(wifiTvClient.listApps(tv), query)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }

        if (tv != null && matchedTvApp != null) {
            val ok = try {
                wifiTvClient.launchApp(tv, matchedTvApp.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                false
            }
            recordAction("tv.press", "${tv.name}:${matchedTvApp.name}", ok)
            // A failed TV launch is recorded but falls through to the PC attempt rather than
            // returning Failed.
            if (ok) {
                return VoiceDispatchOutcome.Executed(targetName = tv.name, detail = matchedTvApp.name)
            }
        }

        // Fall back to the PC unless the target was a Wi-Fi TV.
        if (ctx.isComputerOnline && resolved?.kind != SwitcherKind.WIFI_TV) {
            // A null reply, a missing "items" key or a non-array value all give an empty list, so
            // matchTvApp returns null.
            val reply = requestPcFrame(Frame.of("app.list"))
            val items = (reply?.d?.get("items") as? JsonArray).orEmpty().mapNotNull { el ->
                val json = el as? JsonObject ?: return@mapNotNull null
                val id = json.text("id")
                val label = json.text("label")
                // Entries that are not JSON objects, or that have a blank id, are dropped. A blank
                // label falls back to the id as the display name.
                if (id.isBlank()) null else TvApp(id = id, name = if (label.isBlank()) id else label)
            }
            val match = matchTvApp(items, query)
            // The launch frame carries only the matched id, and success depends on sendPcFrame
            // accepting it.
            if (match != null && sendPcFrame(Frame.of("app.launch", "id" to JsonPrimitive(match.id)))) {
                val pcName = ctx.computers.firstOrNull { it.id == ctx.activeComputerId }?.name ?: "PC"
                return VoiceDispatchOutcome.Executed(targetName = pcName, detail = match.name)
            }
        }
        return VoiceDispatchOutcome.Failed("App '$query' was not found on TV or PC")
    }

    // Three tiers: exact, then prefix, then substring, after normalizeQuery on both sides. Query
    // "music" matches "Music Player" by prefix when no app is named exactly "Music". Unlike scene
    // matching there is no token-overlap tier, so word order must match.
    internal fun matchTvApp(apps: List<TvApp>, query: String): TvApp? {
        val q = normalizeQuery(query)
        return apps.firstOrNull { normalizeQuery(it.name) == q }
            ?: apps.firstOrNull { normalizeQuery(it.name).startsWith(q) }
            ?: apps.firstOrNull { normalizeQuery(it.name).contains(q) }
    }

    // Lowercases with the root locale so results do not depend on the device language. Runs of '-'
    // and '_' become one space and repeated whitespace collapses: "Movie__Night-Mode" gives "movie
    // night mode".
    private fun normalizeQuery(raw: String): String =
        raw.trim().lowercase(Locale.ROOT).replace(Regex("[-_]+"), " ").replace(Regex("\\s+"), " ")

    // Helpers that need no dispatcher instance.
    companion object {
        /**
         * App launches must pass the PC command gate while the computer is online, unless the
         * target resolves to a Wi-Fi TV — including an explicit PC name, not only when `target` is null.
         */
        fun requiresPcCommandGate(action: VoiceAction, ctx: VoiceDispatchContext): Boolean =
            action is VoiceAction.LaunchApp && ctx.isComputerOnline && run {
                // Builds the same device list as allDevices, with positional arguments in the same
                // order.
                val devices = UniversalSwitchers.buildDevices(
                    ctx.remotes,
                    ctx.activeRemoteId,
                    ctx.wifiTvs,
                    ctx.activeWifiTvId,
                    ctx.computers,
                    ctx.activeComputerId,
                    ctx.preferredKind,
                )
                // A blank target counts as none; the preferred-kind fallback of resolveTarget is
                // deliberately not applied here.
                val t = action.target?.takeIf { it.isNotBlank() }
                // Only a named target is resolved, against all device kinds.
                val resolved = t?.let { UniversalSwitchers.findMatch(devices, it, ctx.preferredKind) }
                // No target, or a target that resolves to anything other than a Wi-Fi TV, requires
                // the gate. Only a name that resolves to a Wi-Fi TV exempts the launch.
                resolved?.kind != SwitcherKind.WIFI_TV
            }

        /**
         * Sends a named button of a profile through [VoiceActionIrSender], which records each
         * attempt as "ir.press" under the profile's name.
         */
        fun defaultIrSender(
            transmitter: IrTransmitter,
            recordAction: suspend (type: String, target: String, ok: Boolean) -> Unit,
        ): suspend (RemoteProfile, String) -> Boolean {
            // One sender instance is shared by every call of the returned lambda.
            val sender = VoiceActionIrSender(transmitter, recordAction)
            // Adapts the sender to the sendIr shape the constructor expects, passing the profile
            // and button name straight through.
            return { remote, command -> sender(remote, command) }
        }
    }
}
