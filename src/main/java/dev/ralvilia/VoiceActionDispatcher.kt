package dev.ralvilia

import dev.ralvilia.data.Scene
import dev.ralvilia.data.VoiceAction
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.Frame
import dev.ralvilia.tv.WifiTvClient

/**
 * Routes a parsed [VoiceAction] to the right executor and returns a [VoiceDispatchOutcome].
 * Every outcome is recorded via [recordAction] together with whether it succeeded.
 */
class VoiceActionDispatcher(
    private val sendIr: suspend (RemoteProfile, String) -> Boolean,
    private val wifiTvClient: WifiTvClient = WifiTvClient(),
    private val sendPcFrame: (Frame) -> Boolean = { false },
    private val requestPcFrame: suspend (Frame) -> Frame = {
        Frame(t = "cmd", id = 0L, ok = false, err = "no_session")
    },
    private val wakePc: suspend (ComputerRow) -> Boolean = { false },
    private val runScene: suspend (Scene) -> Boolean = { false },
    private val onSwitchDevice: (SwitcherDevice) -> Unit = {},
    private val recordAction: suspend (kind: String, target: String, ok: Boolean) -> Unit =
        { _, _, _ -> },
    /** Permits loopback Wi-Fi TV hosts. */
    private val allowLoopbackTvHost: Boolean = false,
    /** Resolves the remote profile for a remote id. */
    private val resolveRemote: (suspend (String) -> RemoteProfile?)? = null,
) {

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
        // A failure records its reason as the target. An unrecognized command records only the
        // action's class name, never the raw text.
        val recordedTarget = when (outcome) {
            is VoiceDispatchOutcome.Executed -> outcome.targetName
            is VoiceDispatchOutcome.Switched -> outcome.device.name
            is VoiceDispatchOutcome.Failed -> outcome.reason
            is VoiceDispatchOutcome.Unrecognized -> action::class.java.simpleName
        }
        // Only Executed and Switched count as success, so Failed and Unrecognized outcomes are
        // recorded with ok = false.
        val ok = outcome is VoiceDispatchOutcome.Executed || outcome is VoiceDispatchOutcome.Switched
        // Recording finishes before the outcome is returned. If recordAction throws, the caller
        // gets the exception instead of the outcome.
        recordAction("voice.cmd", recordedTarget, ok)
        return outcome
    }

    // The list is rebuilt from ctx on every call, so it always reflects the caller's current
    // state.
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

    private fun resolveTarget(targetHint: String?, ctx: VoiceDispatchContext): SwitcherDevice? {
        val all = allDevices(ctx)
        // A blank or whitespace-only hint counts as no hint.
        return if (!targetHint.isNullOrBlank()) {
            UniversalSwitchers.findMatch(all, targetHint, ctx.preferredKind)
        } else {
            // No hint → use preferred kind's current active device.
            when (ctx.preferredKind) {
                // If no Wi-Fi TV has the active id, the first listed Wi-Fi TV is used. The result
                // is null only when there are none.
                SwitcherKind.WIFI_TV -> all.find { it.kind == SwitcherKind.WIFI_TV && it.id == ctx.activeWifiTvId }
                    ?: all.find { it.kind == SwitcherKind.WIFI_TV }
                // With no hint, a computer is chosen only while isComputerOnline is true.
                // Otherwise the result is null even when computers are listed.
                SwitcherKind.COMPUTER -> if (ctx.isComputerOnline) {
                    all.find { it.kind == SwitcherKind.COMPUTER && it.id == ctx.activeComputerId }
                        ?: all.find { it.kind == SwitcherKind.COMPUTER }
                } else null
                // This uses the same fallback to the first listed IR remote.
                SwitcherKind.IR -> all.find { it.kind == SwitcherKind.IR && it.id == ctx.activeRemoteId }
                    ?: all.find { it.kind == SwitcherKind.IR }
            }
        }
    }
}
