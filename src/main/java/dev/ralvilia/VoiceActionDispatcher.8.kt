package dev.ralvilia

import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.Frame
import dev.ralvilia.tv.TvKey
import dev.ralvilia.tv.WifiTvDevice

// This file holds one section of the VoiceActionDispatcher class: the routine that
// maps a spoken media command onto computer, Wi-Fi TV or infrared actions.
// Members used here but declared in other sections of the class:
//   private suspend fun hydrateRemote(profile: RemoteProfile): RemoteProfile
//   private fun remoteFor(id: String, ctx: VoiceDispatchContext): RemoteProfile
//   private fun activeOrFirstWifiTv(targetHint: String?, ctx: VoiceDispatchContext): WifiTvDevice?
//   private fun findIrButton(profile: RemoteProfile, vararg candidates: String): String?
//   private suspend fun sendWifiTvKey(tv: WifiTvDevice, key: TvKey): Boolean
class VoiceActionDispatcher(
    private val sendIr: suspend (profile: RemoteProfile, code: String) -> Boolean,
    private val sendPcFrame: (Frame) -> Boolean,
) {
    /**
     * Executes a media command by surface: PC frame, Wi-Fi TV key, or IR button
     * matched against active remote, then the other remotes, then TV and PC fallbacks.
     */
    private suspend fun handleMedia(command: String, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
        // Trimming and lowercasing let "Play " and "PLAY" hit the same branches. The failure
        // message at the end also shows this normalized form.
        val cmd = command.trim().lowercase()
        val tvKey = when (cmd) {
            "play", "pause", "play_pause" -> TvKey.PLAY_PAUSE
            "rewind" -> TvKey.REWIND
            "fast_forward" -> TvKey.FAST_FORWARD
            else -> null
        }
        val pcCmd = when (cmd) {
            "play", "pause", "play_pause" -> "play_pause"
            "next" -> "next"
            "prev", "previous" -> "prev"
            else -> null
        }
        // Candidates are tried in order, so a dedicated button wins over a combined toggle.
        // Unlisted commands fall back to their uppercased name, e.g. "mute" becomes "MUTE".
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

        // If the preferred PC rejects the frame, control falls through to the remotes instead of
        // failing.
        if (ctx.preferredKind == SwitcherKind.COMPUTER && ctx.isComputerOnline && pcCmd != null) {
            if (sendPcFrame(DesktopCommands.action("media.cmd", pcCmd))) {
                val pcName = ctx.computers.find { it.id == ctx.activeComputerId }?.name ?: "PC"
                return VoiceDispatchOutcome.Executed(pcName, pcCmd)
            }
        }

        // If no TV is found or the key is refused, the IR remotes are tried next.
        if (ctx.preferredKind == SwitcherKind.WIFI_TV && tvKey != null) {
            activeOrFirstWifiTv(null, ctx)?.let { tv ->
                if (sendWifiTvKey(tv, tvKey)) return VoiceDispatchOutcome.Executed(tv.name, tvKey.name)
            }
        }

        val remotes = ctx.remotes
        val active = ctx.activeRemoteId?.let { remoteFor(it, ctx) }
        // The active remote goes first, and it is filtered out of the rest so it is never tried
        // twice.
        val orderedRemotes = listOfNotNull(active) + remotes.filter { it.id != active?.id }
        for (rs in orderedRemotes) {
            val profile = hydrateRemote(rs)
            val btn = findIrButton(profile, *irKeys)
            if (btn != null && sendIr(profile, btn)) {
                return VoiceDispatchOutcome.Executed(profile.name, btn)
            }
        }

        // This runs whatever the preferred kind is, so a preferred TV that refused earlier is
        // tried again after all remotes.
        if (tvKey != null) {
            activeOrFirstWifiTv(null, ctx)?.let { tv ->
                if (sendWifiTvKey(tv, tvKey)) return VoiceDispatchOutcome.Executed(tv.name, tvKey.name)
            }
        }

        if (ctx.isComputerOnline && pcCmd != null) {
            if (sendPcFrame(DesktopCommands.action("media.cmd", pcCmd))) {
                val pcName = ctx.computers.find { it.id == ctx.activeComputerId }?.name ?: "PC"
                return VoiceDispatchOutcome.Executed(pcName, pcCmd)
            }
        }

        return VoiceDispatchOutcome.Failed("No media device accepted '$cmd'")
    }

}
