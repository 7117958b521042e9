package dev.ralvilia

import dev.ralvilia.net.Frame
import dev.ralvilia.tv.WifiTvClient
import java.util.concurrent.CancellationException

class VoiceActionDispatcher(
    private val wifiTvClient: WifiTvClient,
    private val sendPcFrame: (Frame) -> Boolean,
    private val recordAction: suspend (pad: String, action: String, ok: Boolean) -> Unit,
    private val allowLoopbackTvHost: Boolean,
) {

    // Types text on a Wi-Fi TV or the active computer, trying the TV first when it is the preferred target.
    private suspend fun handleTypeText(
        text: String,
        target: String?,
        ctx: VoiceDispatchContext,
    ): VoiceDispatchOutcome {
        if (text.isEmpty()) {
            return VoiceDispatchOutcome.Failed("Empty text payload")
        }
        val resolved = resolveTarget(target, ctx)
        val preferTv = resolved?.kind == SwitcherKind.WIFI_TV ||
            (target == null && ctx.preferredKind == SwitcherKind.WIFI_TV)
        if (preferTv) {
            val tv = when {
                resolved != null && resolved.kind == SwitcherKind.WIFI_TV ->
                    wifiTvFor(resolved.id, ctx) ?: activeOrFirstWifiTv(target, ctx)
                else -> activeOrFirstWifiTv(target, ctx)
            }
            // A TV whose host fails the check gets no text; control falls through to the computer
            // path.
            if (tv != null && isAllowedTvHttpHost(tv.host, allowLoopbackTvHost)) {
                val ok = try {
                    wifiTvClient.sendText(tv, text)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    false
                }
                recordAction("tv.press", "${tv.name}:text", ok)
                // The label keeps only the first 24 characters, so 30 characters of text report
                // 24.
                if (ok) return VoiceDispatchOutcome.Executed(tv.name, "text:${text.take(24)}")
            }
        }
        // A target that resolved to a Wi-Fi TV never falls back to the computer, even if the TV
        // send failed.
        if (ctx.isComputerOnline && resolved?.kind != SwitcherKind.WIFI_TV && sendPcFrame(DesktopCommands.text(text))) {
            val pcName = ctx.computers.firstOrNull { it.id == ctx.activeComputerId }?.name ?: "PC"
            return VoiceDispatchOutcome.Executed(pcName, "text:${text.take(24)}")
        }
        // An explicit target that is not a TV, including one that did not resolve, fails here
        // instead of falling back to any TV.
        if (target != null && resolved?.kind != SwitcherKind.WIFI_TV) {
            return VoiceDispatchOutcome.Failed("No keyboard target online or saved")
        }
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
}
