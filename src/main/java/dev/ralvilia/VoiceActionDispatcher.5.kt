package dev.ralvilia

import dev.ralvilia.data.VoiceAction
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.Frame
import dev.ralvilia.tv.TvKey
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import dev.ralvilia.tv.WifiTvProtocol
import java.util.concurrent.CancellationException

class VoiceActionDispatcher(
    private val sendIr: suspend (RemoteProfile, String) -> Boolean,
    private val wifiTvClient: WifiTvClient,
    private val sendPcFrame: (Frame) -> Boolean,
    private val recordAction: suspend (String, String, Boolean) -> Unit,
    private val allowLoopbackTvHost: Boolean,
) {
    @Suppress("CyclomaticComplexMethod")
    private suspend fun handleSetMute(
        action: VoiceAction.SetMute,
        ctx: VoiceDispatchContext,
    ): VoiceDispatchOutcome {
        // 1. Target hint → resolve device
        val resolved = resolveTarget(action.target, ctx)
        // Without a named target, a resolved device that fails to mute falls through to the
        // fallbacks below.
        if (resolved != null) {
            when (resolved.kind) {
                SwitcherKind.WIFI_TV -> {
                    val tv = wifiTvFor(resolved.id, ctx)
                    if (tv != null && dispatchWifiTvMute(tv, action.muted)) {
                        return VoiceDispatchOutcome.Executed(tv.name, "MUTE")
                    }
                }
                SwitcherKind.COMPUTER -> {
                    // Only route mute to a computer that is actually connected, not just named.
                    val computerOnline = ctx.isComputerOnline &&
                        sendPcFrame(DesktopCommands.action("media.cmd", "mute"))
                    if (computerOnline) {
                        return VoiceDispatchOutcome.Executed(resolved.name, "mute")
                    }
                }
                SwitcherKind.IR -> {
                    val remote = remoteFor(resolved.id, ctx)
                    if (remote != null) {
                        val hydrated = hydrateRemote(remote)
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
                return VoiceDispatchOutcome.Failed("Target '${resolved.name}' could not mute")
            }
        }

        // 2. IR fallback — TV/AUDIO/SET_TOP_BOX remotes with a MUTE button
        val irDevices = ctx.remotes.filter { it.deviceType in setOf("TV", "AUDIO", "SET_TOP_BOX") }
        // Remotes are tried in list order; one with no MUTE button or a failed send moves on to
        // the next.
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
        if (wifiTv != null && dispatchWifiTvMute(wifiTv, action.muted)) {
            return VoiceDispatchOutcome.Executed(wifiTv.name, "MUTE")
        }

        // 4. Desktop active
        val pcOnline = ctx.isComputerOnline &&
            sendPcFrame(DesktopCommands.action("media.cmd", "mute"))
        if (pcOnline) {
            // If no computer matches the active id, the outcome is labelled "PC".
            val activeComputer = ctx.computers.firstOrNull { it.id == ctx.activeComputerId }
            return VoiceDispatchOutcome.Executed(activeComputer?.name ?: "PC", "mute")
        }

        return VoiceDispatchOutcome.Failed("No mute target available")
    }

    private suspend fun dispatchWifiTvMute(
        tv: WifiTvDevice,
        muted: Boolean?,
    ): Boolean {
        // A disallowed host returns false before any network call and is not recorded.
        if (!isAllowedTvHttpHost(tv.host, allowLoopbackTvHost)) return false
        // Cancellation is propagated; any other failure counts as an unsuccessful press.
        val success = try {
            // Only KODI_RPC with an explicit state sets mute directly; every other case sends the
            // MUTE key, which toggles, so a requested state is not honoured there.
            if (muted != null && tv.protocol == WifiTvProtocol.KODI_RPC) {
                wifiTvClient.setMute(tv, muted)
            } else {
                wifiTvClient.sendKey(tv, TvKey.MUTE)
            }
        } catch (e: CancellationException) {
            // This catch must stay above the generic one, because CancellationException is itself
            // an Exception and would otherwise be swallowed as a failed press.
            throw e
        } catch (e: Exception) {
            false
        }
        // Every attempt that passes the host check is recorded, including failures.
        recordAction("tv.press", "${tv.name}:MUTE", success)
        return success
    }
}
