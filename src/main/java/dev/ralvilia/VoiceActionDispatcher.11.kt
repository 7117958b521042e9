package dev.ralvilia

import dev.ralvilia.data.VoiceAction
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.Frame
import dev.ralvilia.net.text
import dev.ralvilia.tv.TvApp
import dev.ralvilia.tv.WifiTvClient
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class VoiceActionDispatcher(
    private val wifiTvClient: WifiTvClient,
    private val sendPcFrame: (Frame) -> Boolean,
    private val requestPcFrame: suspend (Frame) -> Frame?,
    private val recordAction: suspend (target: String, command: String, ok: Boolean) -> Unit,
    private val allowLoopbackTvHost: Boolean = BuildConfig.DEBUG,
) {
    private suspend fun handleLaunchApp(
        appName: String,
        target: String?,
        ctx: VoiceDispatchContext,
    ): VoiceDispatchOutcome {
        val query = appName.trim()
        // A blank query must stop here, because an empty string is a prefix of every name and
        // matchTvApp would pick the first app.
        if (query.isEmpty()) return VoiceDispatchOutcome.Failed("Empty app name")

        val resolved = resolveTarget(targetHint = target, ctx = ctx)
        // Skip the TV when the target is a computer, or no target was given and an online PC is preferred.
        val preferPc = resolved?.kind == SwitcherKind.COMPUTER ||
            (target == null && ctx.preferredKind == SwitcherKind.COMPUTER && ctx.isComputerOnline)
        val tv = if (preferPc) {
            null
        } else {
            resolved?.takeIf { it.kind == SwitcherKind.WIFI_TV }?.let { wifiTvFor(it.id, ctx) }
                ?: activeOrFirstWifiTv(target, ctx)
        }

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
            // The attempt is recorded even when it fails, and a failed TV launch falls through to
            // the PC path.
            recordAction("tv.press", "${tv.name}:${matchedTvApp.name}", ok)
            if (ok) {
                return VoiceDispatchOutcome.Executed(device = tv.name, command = matchedTvApp.name)
            }
        }

        // Fall back to the PC unless the target was a Wi-Fi TV.
        if (ctx.isComputerOnline && resolved?.kind != SwitcherKind.WIFI_TV) {
            val reply = requestPcFrame(Frame.of("app.list"))
            // A null reply or a missing "items" array yields an empty list, so nothing matches.
            val items = (reply?.d?.get("items") as? JsonArray).orEmpty().mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                val id = o.text("id")
                val label = o.text("label")
                // Entries with a blank id are dropped; a blank label falls back to the id.
                if (id.isBlank()) null else TvApp(id = id, name = if (label.isBlank()) id else label)
            }
            val match = matchTvApp(items, query)
            if (match != null && sendPcFrame(Frame.of("app.launch", "id" to JsonPrimitive(match.id)))) {
                // Falls back to "PC" when the active id matches no listed computer.
                val pcName = ctx.computers.firstOrNull { it.id == ctx.activeComputerId }?.name ?: "PC"
                return VoiceDispatchOutcome.Executed(device = pcName, command = match.name)
            }
        }
        return VoiceDispatchOutcome.Failed("App '$query' was not found on TV or PC")
    }

    /**
     * Exact match wins over a prefix match, which wins over a substring match; within each tier
     * the first app in list order wins.
     */
    private fun matchTvApp(apps: List<TvApp>, query: String): TvApp? {
        val q = normalizeQuery(query)
        return apps.firstOrNull { normalizeQuery(it.name) == q }
            ?: apps.firstOrNull { normalizeQuery(it.name).startsWith(q) }
            ?: apps.firstOrNull { normalizeQuery(it.name).contains(q) }
    }

    /**
     * Example: " Prime__Video " becomes "prime video".
     */
    private fun normalizeQuery(raw: String): String =
        raw.trim().lowercase(Locale.ROOT).replace(Regex("[-_]+"), " ").replace(Regex("\\s+"), " ")

    companion object {
        /**
         * App launches must pass the PC command gate while the computer is online, unless the
         * target resolves to a Wi-Fi TV — including an explicit PC name, not only when `target` is null.
         */
        fun requiresPcCommandGate(action: VoiceAction, ctx: VoiceDispatchContext): Boolean =
            action is VoiceAction.LaunchApp && ctx.isComputerOnline && run {
                val devices = UniversalSwitchers.buildDevices(
                    ctx.remotes,
                    ctx.activeRemoteId,
                    ctx.wifiTvs,
                    ctx.activeWifiTvId,
                    ctx.computers,
                    ctx.activeComputerId,
                    ctx.preferredKind,
                )
                // A blank target counts as no target, so the gate applies.
                val t = action.target?.takeIf { it.isNotBlank() }
                val resolved = t?.let { UniversalSwitchers.findMatch(devices, it, ctx.preferredKind) }
                resolved?.kind != SwitcherKind.WIFI_TV
            }

        fun defaultIrSender(
            transmitter: IrTransmitter,
            recordAction: suspend (target: String, command: String, ok: Boolean) -> Unit,
        ): suspend (RemoteProfile, String) -> Boolean =
            { remote, command ->
                val ok = transmitter.sendCommand(remote, command).isSuccess
                recordAction(remote.target, command, ok)
                ok
            }
    }
}
