package dev.ralvilia

import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.tv.TvKey
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import java.util.concurrent.CancellationException

// This file is an excerpt of VoiceActionDispatcher. It holds the remote-profile hydration,
// Wi-Fi TV lookup and key-sending, IR button matching and device switching parts of the class.
// Members declared elsewhere in the class and used here:
//   private fun allDevices(ctx: VoiceDispatchContext): List<SwitcherDevice>
class VoiceActionDispatcher(
    private val wifiTvClient: WifiTvClient,
    private val onSwitchDevice: (SwitcherDevice) -> Unit,
    private val recordAction: suspend (toolName: String, description: String, success: Boolean) -> Unit = { _, _, _ -> },
    /** When true, permit loopback TV hosts. */
    private val allowLoopbackTvHost: Boolean = false,
    /**
     * Hydrates a remote's real IR buttons on demand. A [RemoteProfile] with no
     * buttons is looked up by id; name matching doesn't need buttons, but the IR
     * send does. The default is null, in which case profiles are used as given.
     */
    private val resolveRemote: (suspend (remoteId: String) -> RemoteProfile?)? = null,
) {

    private suspend fun hydrateRemote(profile: RemoteProfile): RemoteProfile {
        if (profile.buttons.isNotEmpty()) return profile
        // With no resolver, or a null lookup, the button-less profile comes back unchanged.
        return resolveRemote?.invoke(profile.id) ?: profile
    }

    private fun remoteFor(id: String, ctx: VoiceDispatchContext): RemoteProfile? =
        ctx.remotes.firstOrNull { it.id == id }

    private fun wifiTvFor(id: String, ctx: VoiceDispatchContext): WifiTvDevice? =
        ctx.wifiTvs.firstOrNull { it.id == id }

    private fun activeOrFirstWifiTv(targetHint: String?, ctx: VoiceDispatchContext): WifiTvDevice? {
        if (!targetHint.isNullOrBlank()) {
            val all = allDevices(ctx).filter { it.kind == SwitcherKind.WIFI_TV }
            val match = UniversalSwitchers.findMatch(all, targetHint, SwitcherKind.WIFI_TV)
            // A matched switcher whose id isn't in ctx.wifiTvs yields null here, with no fallback
            // to the active TV.
            if (match != null) return wifiTvFor(match.id, ctx)
        }
        // Falls back to the first TV when the active id is unset or unknown; an empty list gives
        // null.
        return ctx.wifiTvs.firstOrNull { it.id == ctx.activeWifiTvId } ?: ctx.wifiTvs.firstOrNull()
    }

    private fun findIrButton(profile: RemoteProfile, vararg candidates: String): String? {
        // Candidate order is priority: the first candidate with any case-insensitive hit wins, and
        // the profile's own key spelling is returned.
        for (candidate in candidates) {
            val match = profile.buttons.keys.firstOrNull { it.equals(candidate, ignoreCase = true) }
            if (match != null) return match
        }
        return null
    }

    private suspend fun sendWifiTvKey(tv: WifiTvDevice, key: TvKey): Boolean {
        // A disallowed host returns false before anything is sent or recorded.
        if (!isAllowedTvHttpHost(tv.host, allowLoopbackTvHost)) return false
        val ok = try {
            wifiTvClient.sendKey(tv, key)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being recorded as a failed
            // press; any other exception counts as false.
            throw e
        } catch (e: Exception) {
            false
        }
        recordAction("tv.press", "${tv.name}:${key.name}", ok)
        return ok
    }

    private fun handleSwitchDevice(query: String, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
        val devices = allDevices(ctx)
        val match = UniversalSwitchers.findMatch(devices, query, ctx.preferredKind)
            ?: return VoiceDispatchOutcome.Failed("No matching device for '$query'")
        onSwitchDevice(match)
        return VoiceDispatchOutcome.Switched(match)
    }
}
