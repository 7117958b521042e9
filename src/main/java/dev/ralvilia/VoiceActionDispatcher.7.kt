package dev.ralvilia

import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.tv.TvKey
import dev.ralvilia.tv.WifiTvDevice

// Part of VoiceActionDispatcher: the channel-change and input-switch handling.
// Members used here but declared elsewhere in the class:
//   private suspend fun hydrateRemote(profile: RemoteProfile): RemoteProfile
//   private fun remoteFor(id: String, ctx: VoiceDispatchContext): RemoteProfile?
//   private fun activeOrFirstWifiTv(targetHint: String?, ctx: VoiceDispatchContext): WifiTvDevice?
//   private fun findIrButton(profile: RemoteProfile, vararg candidates: String): String?
//   private suspend fun sendWifiTvKey(tv: WifiTvDevice, key: TvKey): Boolean
class VoiceActionDispatcher(
    private val sendIr: suspend (RemoteProfile, String) -> Boolean,
) {

    private suspend fun handleChannel(delta: Int, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
        // Only the sign of delta is used, so one press is sent whatever its size; zero counts as
        // up.
        val keys = if (delta >= 0) {
            arrayOf("CH_UP", "CHANNEL_UP", "CH+")
        } else {
            arrayOf("CH_DOWN", "CHANNEL_DOWN", "CH-")
        }
        // Active remote first, then the other TV-like remotes, then everything else.
        val activeRemote = ctx.activeRemoteId?.let { remoteFor(it, ctx) }
        val ordered = buildList {
            activeRemote?.let(::add)
            // The active remote is filtered out so it is never tried twice.
            addAll(ctx.remotes.filter { it.id != activeRemote?.id && it.deviceType in setOf("TV", "SET_TOP_BOX") })
            addAll(ctx.remotes.filter { it.id != activeRemote?.id && it.deviceType !in setOf("TV", "SET_TOP_BOX") })
        }
        for (summary in ordered) {
            // Remotes are hydrated one at a time, only until a send succeeds.
            val profile = hydrateRemote(summary)
            val btn = findIrButton(profile, *keys) ?: continue
            // A failed send moves on to the next remote rather than trying other button names on
            // this one.
            if (sendIr(profile, btn)) return VoiceDispatchOutcome.Executed(profile.name, btn)
        }
        return VoiceDispatchOutcome.Failed("No channel-capable IR remote available")
    }

    private suspend fun handleSwitchInput(input: String, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
        val normalized = input.trim().uppercase()
        // Any name that is not a TvKey entry, including an empty one, falls back to the generic
        // INPUT key.
        val tvKey = TvKey.entries.firstOrNull { it.name == normalized } ?: TvKey.INPUT
        val irCandidates = if (normalized == "INPUT") {
            arrayOf("INPUT", "SOURCE", "TV_INPUT", "HDMI")
        } else {
            // Example: "hdmi_1" becomes HDMI_1, then HDMI1, with INPUT and SOURCE as generic
            // fallbacks.
            arrayOf(normalized, normalized.replace("_", ""), "INPUT", "SOURCE")
        }

        // Prefer the Wi-Fi TV when the context resolves to one.
        if (ctx.preferredKind == SwitcherKind.WIFI_TV) {
            val tv = activeOrFirstWifiTv(targetHint = null, ctx = ctx)
            if (tv != null && sendWifiTvKey(tv, tvKey)) {
                return VoiceDispatchOutcome.Executed(tv.name, tvKey.name)
            }
        }

        val profile = ctx.activeRemoteId?.let { remoteFor(it, ctx) }
        val ordered = buildList {
            profile?.let(::add)
            addAll(ctx.remotes.filter { it.id != profile?.id })
        }
        for (summary in ordered) {
            val hydrated = hydrateRemote(summary)
            val btn = findIrButton(hydrated, *irCandidates) ?: continue
            if (sendIr(hydrated, btn)) return VoiceDispatchOutcome.Executed(hydrated.name, btn)
        }
        // Last-ditch: try any Wi-Fi TV even if the context resolver
        // didn't pick one.
        val tv = activeOrFirstWifiTv(targetHint = null, ctx = ctx)
        // Reached only after every IR remote lacked a button or failed to send.
        if (tv != null && sendWifiTvKey(tv, tvKey)) {
            return VoiceDispatchOutcome.Executed(tv.name, tvKey.name)
        }
        return VoiceDispatchOutcome.Failed("No device accepted input switch '$normalized'")
    }

}
