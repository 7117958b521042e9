package dev.ralvilia

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneStep
import dev.ralvilia.data.StepKind
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.tv.WifiTvDevice

// ── Editor ───────────────────────────────────────────────────────────────────

@Composable
private fun SceneEditor(
    original: Scene,
    remotes: List<RemoteProfile>,
    wifiTvs: List<WifiTvDevice>,
    computers: List<ComputerRow>,
    onSave: (Scene) -> Unit,
) {
    // Keyed on original so the fields reload when a different scene is edited; the step draft
    // below keeps its values.
    var name by remember(original) { mutableStateOf(original.name) }
    var favorite by remember(original) { mutableStateOf(original.favorite) }
    var steps by remember(original) { mutableStateOf(original.steps) }
    var kind by remember { mutableStateOf(StepKind.IR) }
    var target by remember { mutableStateOf("") }
    var command by remember { mutableStateOf("") }
    var delay by remember { mutableStateOf("0") }
    var allowErrors by remember { mutableStateOf(false) }
    var irButtonKeys by remember { mutableStateOf(emptyList<String>()) }

    HubSection(R.string.scene_add_step) {
        Text(
            stringResource(R.string.scene_delay_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Choice(
            StepKind.entries.map { Option(it.name, stringResource(stepLabel(it))) },
            kind.name,
            R.string.step_type,
        ) {
            // Targets and commands are keys from the previous kind's option lists, so both are
            // cleared when the kind changes.
            kind = StepKind.valueOf(it)
            target = ""
            command = ""
        }

        val targets = when (kind) {
            StepKind.IR -> remotes.map { Option(it.id, it.name) }
            StepKind.TV -> wifiTvs.map { Option(it.id, it.name) }
            StepKind.COMPUTER -> computers.map { Option(it.id, it.name) }
            // Only computers with a known MAC address can be woken.
            StepKind.WAKE -> computers.filter { it.macs.isNotBlank() }.map { Option(it.id, it.name) }
            else -> emptyList()
        }
        if (kind != StepKind.WAIT) {
            Choice(targets, target, R.string.step_target) {
                // A command picked for another target may not be offered for this one, so it is
                // cleared.
                target = it
                command = ""
            }
        }

        val commands = when (kind) {
            StepKind.IR -> irButtonKeys.map { Option(it, it) }
            StepKind.TV -> tvCommands.map { (key, label) -> Option(key, stringResource(label)) }
            StepKind.COMPUTER -> pcCommands.map { (key, label) -> Option(key, stringResource(label)) }
            else -> emptyList()
        }
        if (kind == StepKind.IR || kind == StepKind.COMPUTER || kind == StepKind.TV) {
            Choice(commands, command, R.string.step_command) { command = it }
        }

        OutlinedTextField(
            value = delay,
            onValueChange = { delay = it.filter(Char::isDigit).take(5) },
            label = { Text(stringResource(R.string.step_delay)) },
        )
        PreferenceToggle(R.string.continue_on_error, allowErrors) { allowErrors = it }

        // Null when the field is empty, which keeps the add button disabled.
        val ms = delay.toLongOrNull()
        // A step can be added while under 40 steps, with a delay of 0..30000 ms and
        // a target (and, except for wake steps, a command) picked from the offered options.
        val ready = steps.size < 40 && ms != null && ms in 0L..30_000L &&
            (kind == StepKind.WAIT || (targets.any { it.key == target } &&
                (kind == StepKind.WAKE || commands.any { it.key == command })))
        // requireNotNull cannot throw here, because the button is only enabled when ms is
        // non-null. Wait steps are stored with an empty target and command.
        OutlinedButton(
            onClick = {
                steps = steps + SceneStep(kind, target, command, requireNotNull(ms), allowErrors)
            },
            enabled = ready,
        ) {
            Text(stringResource(R.string.add_step))
        }
    }

    Column {
        // Fields other than name, favorite and steps are carried over from original unchanged.
        IconButton(onClick = {
            onSave(original.copy(name = name.trim(), favorite = favorite, steps = steps))
        }) {
            Icon(Icons.Outlined.Save, contentDescription = stringResource(R.string.save))
        }
    }
}
