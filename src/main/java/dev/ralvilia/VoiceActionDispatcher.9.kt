package dev.ralvilia

import dev.ralvilia.net.Frame
import dev.ralvilia.tv.WifiTvClient
import java.util.concurrent.CancellationException

// This file shows part 9 of 11 of the class VoiceActionDispatcher. This part handles a spoken search:
// it tries the Wi-Fi TV first, then falls back to typing the query on the PC.
// Members used here and declared in other parts:
//   private fun resolveTarget(targetHint: String?, ctx: VoiceDispatchContext): SwitcherDevice?
//   private fun wifiTvFor(id: String, ctx: VoiceDispatchContext): WifiTvDevice?
//   private fun activeOrFirstWifiTv(targetHint: String?, ctx: VoiceDispatchContext): WifiTvDevice?
class VoiceActionDispatcher(
    private val wifiTvClient: WifiTvClient,
    private val sendPcFrame: (Frame) -> Boolean,
    private val recordAction: suspend (action: String, target: String, ok: Boolean) -> Unit,
    private val allowLoopbackTvHost: Boolean,
) {
    private suspend fun handleSearch(
        query: String,
        target: String?,
        ctx: VoiceDispatchContext,
    ): VoiceDispatchOutcome {
        val clean = query.trim()
        // Whitespace-only queries are rejected; the trimmed text is what both devices receive.
        if (clean.isEmpty()) return VoiceDispatchOutcome.Failed("Empty search query")

        val device = resolveTarget(target, ctx)
        // The TV is skipped when the PC was targeted, or when nothing was named, the PC is preferred and no TV is known.
        if (device?.kind != SwitcherKind.COMPUTER && (target != null || ctx.preferredKind != SwitcherKind.COMPUTER || ctx.wifiTvs.isNotEmpty())) {
            val tv = when {
                device?.kind == SwitcherKind.WIFI_TV -> {
                    wifiTvFor(device.id, ctx) ?: activeOrFirstWifiTv(target, ctx)
                }
                else -> activeOrFirstWifiTv(target, ctx)
            }
            if (tv != null && isAllowedTvHttpHost(tv.host, allowLoopbackTvHost)) {
                val ok = try {
                    wifiTvClient.search(tv, clean)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    false
                }
                // Failed attempts are recorded too, before any PC fallback.
                recordAction("tv.press", "${tv.name}:search", ok)
                if (ok) return VoiceDispatchOutcome.Executed(tv.name, "search:$clean")
            }
        }

        // When a Wi-Fi TV was resolved, a failed TV search ends as Failed rather than typing on
        // the PC.
        if (ctx.isComputerOnline() && device?.kind != SwitcherKind.WIFI_TV) {
            val typed = sendPcFrame(DesktopCommands.text(clean))
            // Enter is sent only after the text frame was accepted.
            val entered = typed && sendPcFrame(DesktopCommands.key("enter"))
            if (entered) {
                val pcName = ctx.computers.firstOrNull { it.id == ctx.activeComputerId }?.name ?: "PC"
                return VoiceDispatchOutcome.Executed(pcName, "search:$clean")
            }
        }

        return VoiceDispatchOutcome.Failed("No Wi-Fi TV or online PC available for search")
    }

}
