package dev.ralvilia

import android.content.Context
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneResult
import dev.ralvilia.data.SceneRunner
import dev.ralvilia.data.SceneStep
import dev.ralvilia.data.StepKind
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.tv.WifiTvClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Computer scene commands mapped to their display labels. */
private val pcCommands = mapOf(
    "media.cmd:play_pause" to R.string.play_pause,
    "media.cmd:next" to R.string.next,
    "media.cmd:prev" to R.string.previous,
    "media.cmd:mute" to R.string.mute,
    "present.cmd:next" to R.string.slide_next,
    "present.cmd:prev" to R.string.slide_previous,
)

/** Fixed TV scene keys. Stored as stable tokens, displayed through resources. */
private val tvCommands = listOf(
    "POWER" to R.string.power,
    "HOME" to R.string.home,
    "BACK" to R.string.back,
    "SELECT" to R.string.tv_wifi_select,
    "MUTE" to R.string.mute,
    "VOLUME_UP" to R.string.volume_up,
    "VOLUME_DOWN" to R.string.volume_down,
    "PLAY_PAUSE" to R.string.play_pause,
    "INPUT" to R.string.input,
    "HDMI_1" to R.string.tv_wifi_hdmi_1,
    "HDMI_2" to R.string.tv_wifi_hdmi_2,
    "HDMI_3" to R.string.tv_wifi_hdmi_3,
    "wake" to R.string.scene_tv_wake,
)

/**
 * Execute the exact persisted scene instead of the screen's current selection.
 * Targets are resolved at run time by their ids.
 */
suspend fun runSavedScene(
    context: android.content.Context,
    scene: Scene,
    remotes: List<RemoteProfile>,
    computers: List<ComputerRow>,
    transmitter: IrTransmitter,
    desktop: DesktopViewModel,
    wifiTvStore: WifiTvStore,
    wifiTvClient: WifiTvClient,
    toggles: MutableMap<String, Boolean>,
    record: (String, String, Boolean) -> Unit,
    remoteResolver: (suspend (String) -> RemoteProfile?)? = null,
): SceneResult = SceneRunner { step: SceneStep ->
    when (step.kind) {
        StepKind.IR -> {
            // Prefer the cached summary only when it has the buttons needed to
            // resolve the command. Otherwise resolve by id off the UI thread.
            val cached = remotes.firstOrNull { it.id == step.targetId }
            val resolved = if (cached != null && cached.buttons.isNotEmpty()) {
                cached
            } else {
                val resolver: suspend (String) -> RemoteProfile? =
                    remoteResolver ?: { id -> resolveRemoteProfile(context, id) }
                // If the lookup finds nothing, the cached profile is used even without buttons;
                // with neither, the step fails.
                withContext(Dispatchers.IO) { resolver(step.targetId) } ?: cached
            } ?: return@SceneRunner false
            val p = resolved
            // A target with no stored state counts as off, so its first run presses with false.
            val on = toggles[p.id] ?: false
            // The stored state flips before sending and stays flipped even if the send fails, so
            // each run of the scene alternates.
            toggles[p.id] = !on
            // For this protocol, power steps skip the profile's button lookup and send the step as
            // it stands.
            val ok = if (
                p.acProtocol == "LG28_WALL" &&
                step.command in setOf("POWER", "ON", "OFF")
            ) {
                withContext(Dispatchers.IO) { sendStep(transmitter, step) }
            } else {
                // When the profile has no code for the command, nothing is sent and the step
                // fails.
                p.press(step.command, on)?.let { code ->
                    withContext(Dispatchers.IO) { sendCode(transmitter, code) }
                } ?: false
            }
            record("ir.press", p.name, ok)
            ok
        }
        StepKind.COMPUTER -> {
            val online = desktop.connection.value as? ConnectionState.Online
            // Do not redirect a saved action to another connected computer.
            if (online?.peer?.id == step.targetId && step.command in pcCommands) {
                // The command is split at its first colon, e.g. "media.cmd:next" becomes
                // "media.cmd" and "next".
                desktop.send(
                    DesktopCommands.action(
                        step.command.substringBefore(':'),
                        step.command.substringAfter(':'),
                    ),
                )
            } else false
        }
        StepKind.WAKE -> {
            // Computers with blank MACs are skipped, since they cannot be woken.
            val c = computers.firstOrNull { it.id == step.targetId && it.macs.isNotBlank() }
            if (c == null) false else {
                withContext(Dispatchers.IO) { wakeComputer(context, c) }
                // Treated as dispatched without waiting for an acknowledgement.
                record("wake", c.name, true)
                true
            }
        }
        StepKind.TV -> {
            val ok = executeTvStep(wifiTvStore, wifiTvClient, step.targetId, step.command)
            // Logged as "target:command", e.g. "tv1:POWER".
            record("tv.press", step.targetId + ":" + step.command, ok)
            ok
        }
        // Nothing is sent here; the step always succeeds.
        StepKind.WAIT -> true
    }
}.run(scene)
