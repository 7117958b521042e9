package dev.ralvilia

import dev.ralvilia.data.VoiceAction
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.Frame
import dev.ralvilia.tv.TvKey

class VoiceActionDispatcher(
    private val sendIr: suspend (RemoteProfile, String) -> Boolean,
    private val sendPcFrame: (Frame) -> Boolean,
) {

    /**
     * Adjusts the volume on the resolved target. Without a usable named target it falls back to an
     * audio/TV/set-top remote, then the active or first Wi-Fi TV, then the online computer.
     */
    private suspend fun handleVolumeDelta(action: VoiceAction.VolumeDelta, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
            // The step count is clamped to 1..5, and a delta of 0 counts as "up". For example, -8
            // sends 5 down steps, 0 sends 1 up step and 3 sends 3.
            val steps  = kotlin.math.abs(action.delta).coerceIn(1, 5)
            // Several spellings are offered because remotes name their volume buttons differently.
            val irCmds = if (action.delta >= 0) arrayOf("VOL_UP","VOLUME_UP","VOL+") else arrayOf("VOL_DOWN","VOLUME_DOWN","VOL-")
            val tvKey  = if (action.delta >= 0) TvKey.VOLUME_UP else TvKey.VOLUME_DOWN
            val pcCmd  = if (action.delta >= 0) "vol_up" else "vol_down"

            val resolved = resolveTarget(action.target, ctx)

            if (resolved != null) {
                when (resolved.kind) {
                    SwitcherKind.IR -> {
                        val remote = remoteFor(resolved.id, ctx)
                        if (remote != null) {
                            val p = hydrateRemote(remote)
                            val btn = findIrButton(p, *irCmds)
                            if (btn != null) {
                                var allOk = true
                                // Every step is sent even after one fails. A partial failure still
                                // falls through, so later fallbacks may adjust volume again on
                                // another device.
                                repeat(steps) { if (!sendIr(p, btn)) allOk = false }
                                if (allOk) return VoiceDispatchOutcome.Executed(p.name, btn)
                            }
                        }
                    }
                    SwitcherKind.WIFI_TV -> {
                        val tv = wifiTvFor(resolved.id, ctx)
                        if (tv != null) {
                            var allOk = true
                            repeat(steps) { if (!sendWifiTvKey(tv, tvKey)) allOk = false }
                            if (allOk) return VoiceDispatchOutcome.Executed(tv.name, tvKey.name)
                        }
                    }
                    SwitcherKind.COMPUTER -> {
                        if (ctx.isComputerOnline) {
                            var allSent = true
                            repeat(steps) { if (!sendPcFrame(DesktopCommands.action("media.cmd", pcCmd))) allSent = false }
                            if (allSent) return VoiceDispatchOutcome.Executed(resolved.name, pcCmd)
                        }
                    }
                }
                // An explicit target that fails reports failure. A target resolved without a name
                // falls through to the fallback chain.
                if (!action.target.isNullOrBlank()) {
                    return VoiceDispatchOutcome.Failed("Target '${resolved.name}' could not adjust volume")
                }
            }

            // Remotes without a matching button are skipped. The first remote whose steps all
            // succeed wins.
            for (summary in ctx.remotes.filter { it.deviceType in setOf("AUDIO","TV","SET_TOP_BOX") }) {
                val p   = hydrateRemote(summary)
                val btn = findIrButton(p, *irCmds) ?: continue
                var allOk = true
                repeat(steps) { if (!sendIr(p, btn)) allOk = false }
                if (allOk) return VoiceDispatchOutcome.Executed(p.name, btn)
            }

            activeOrFirstWifiTv(null, ctx)?.let { tv ->
                var allOk = true
                repeat(steps) { if (!sendWifiTvKey(tv, tvKey)) allOk = false }
                if (allOk) return VoiceDispatchOutcome.Executed(tv.name, tvKey.name)
            }

            if (ctx.isComputerOnline) {
                var allSent = true
                repeat(steps) { if (!sendPcFrame(DesktopCommands.action("media.cmd", pcCmd))) allSent = false }
                if (allSent) {
                    // "PC" is used when the active computer id matches no listed computer.
                    val name = ctx.computers.find { it.id == ctx.activeComputerId }?.name ?: "PC"
                    return VoiceDispatchOutcome.Executed(name, pcCmd)
                }
            }
            return VoiceDispatchOutcome.Failed("No volume control target available")
    }

}
