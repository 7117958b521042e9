package dev.ralvilia

import dev.ralvilia.data.VoiceAction
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.tv.TvKey
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import java.util.concurrent.CancellationException

// This part of the VoiceActionDispatcher class handles a power command:
// it tries the resolved target first, then falls back to the active or first Wi-Fi TV and then to the IR remotes.
// Members used here but declared in other parts of the class:
//   private fun resolveTarget(targetHint: String?, ctx: VoiceDispatchContext): SwitcherDevice?
//   private suspend fun hydrateRemote(profile: RemoteProfile): RemoteProfile
//   private fun remoteFor(id: String, ctx: VoiceDispatchContext): RemoteProfile?
//   private fun wifiTvFor(id: String, ctx: VoiceDispatchContext): WifiTvDevice?
//   private fun activeOrFirstWifiTv(targetHint: String?, ctx: VoiceDispatchContext): WifiTvDevice?
//   private fun findIrButton(profile: RemoteProfile, vararg candidates: String): String?
//   private suspend fun sendWifiTvKey(tv: WifiTvDevice, key: TvKey): Boolean
class VoiceActionDispatcher(
    private val sendIr: suspend (RemoteProfile, String) -> Boolean,
    private val wifiTvClient: WifiTvClient,
    private val wakePc: suspend (ComputerRow) -> Boolean,
    private val recordAction: suspend (key: String, label: String, success: Boolean) -> Unit,
) {
    private suspend fun handlePower(action: VoiceAction.Power, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
        // What button to grope for in an IR remote, by intent.
        val candidates = when (action.on) {
            // Discrete buttons are tried before the POWER/PWR toggle; with no stated intent, the
            // toggle comes first.
            true -> arrayOf("ON", "POWER_ON", "POWER", "PWR")
            false -> arrayOf("OFF", "POWER_OFF", "POWER", "PWR")
            null -> arrayOf("POWER", "PWR", "ON", "OFF")
        }
        // 1) If a device was explicitly targeted — try it according to its type.
        val target = resolveTarget(action.target, ctx)
        if (target != null) {
            when (target.kind) {
                SwitcherKind.COMPUTER -> {
                    val row = ctx.computers.firstOrNull { it.id == target.id }
                    // The && chain means wakePc runs only for an explicit "on" with a known row
                    // and non-blank MACs.
                    if (action.on == true && row != null && row.macs.isNotBlank() && wakePc(row)) {
                        return VoiceDispatchOutcome.Executed(row.name, "wake")
                    }
                    // Computers can only be woken here; anything else falls through.
                }
                SwitcherKind.IR -> {
                    val profile = remoteFor(target.id, ctx)
                    if (profile != null) {
                        val hydrated = hydrateRemote(profile)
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
                        // A MAC wake is used only for "on"; "off" and unknown intent send the
                        // POWER key, which may toggle.
                        val ok = if (action.on == true && tv.macAddress.isNotBlank()) {
                            val woke = try {
                                wifiTvClient.wake(tv.macAddress)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                false
                            }
                            // The wake attempt is recorded whether or not it succeeded.
                            recordAction("tv.press", "${tv.name}:WAKE", woke)
                            woke
                        } else {
                            sendWifiTvKey(tv, TvKey.POWER)
                        }
                        // The label says POWER_ON only for an explicit "on", even if it was sent
                        // as the POWER key.
                        if (ok) return VoiceDispatchOutcome.Executed(tv.name, if (action.on == true) "POWER_ON" else "POWER")
                    }
                }
            }
            // Only a non-blank spoken name stops the search here; a target resolved without one
            // falls through to the fallbacks below.
            val explicitName = action.target
            if (!explicitName.isNullOrBlank()) {
                // The user named the device — don't fall back to other devices.
                return VoiceDispatchOutcome.Failed("Target '${target.name}' could not handle power")
            }
        }
        // 2) Fall back to the active Wi-Fi TV, then to any IR remote with a power button.
        val active = activeOrFirstWifiTv(null, ctx)
        // The fallback TV always gets POWER, whatever the intent, and is never woken by MAC.
        if (active != null && sendWifiTvKey(active, TvKey.POWER)) {
            return VoiceDispatchOutcome.Executed(active.name, "POWER")
        }
        // Remotes are tried in list order; the first successful send wins, and failed sends move
        // on to the next remote.
        for (remote in ctx.remotes) {
            val hydrated = hydrateRemote(remote)
            val key = findIrButton(hydrated, *candidates)
            if (key != null && sendIr(hydrated, key)) {
                return VoiceDispatchOutcome.Executed(hydrated.name, key)
            }
        }
        return VoiceDispatchOutcome.Failed("No power target available")
    }

}
