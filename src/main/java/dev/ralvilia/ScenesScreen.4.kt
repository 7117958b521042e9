package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneStep
import dev.ralvilia.data.StepKind
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.tv.WifiTvDevice

// The SceneEditor composable holds the scene's editable state and lays out its
// detail, steps and action buttons.
@Composable
private fun SceneEditor(
    original: Scene,
    remotes: List<RemoteProfile>,
    wifiTvs: List<WifiTvDevice>,
    computers: List<ComputerRow>,
    loadButtons: suspend (String) -> Set<String> = { emptySet() },
    onSave: (Scene) -> Unit,
    onClose: () -> Unit,
    onDelete: () -> Unit,
) {
    // Keyed on original.id, so opening a different scene resets name, favorite and steps.
    // Recomposing the same scene keeps the user's edits.
    var name by remember(original.id) { mutableStateOf(original.name) }
    var favorite by remember(original.id) { mutableStateOf(original.favorite) }
    var steps by remember(original.id) { mutableStateOf(original.steps) }
    // The step-builder fields below are not keyed, so a half-built step carries over when the
    // edited scene changes.
    var kind by remember { mutableStateOf(StepKind.WAIT) }
    var target by remember { mutableStateOf("") }
    var command by remember { mutableStateOf("") }
    var delay by remember { mutableStateOf("0") }
    var allowErrors by remember { mutableStateOf(false) }
    var irButtonKeys by remember { mutableStateOf(emptyList<String>()) }
    // Button keys of the chosen IR remote; loaded on demand when the profile carries none.
    LaunchedEffect(kind, target, remotes) {
        // Reruns whenever kind, target or remotes change. Non-IR steps and a blank target clear
        // the list. An IR remote whose profile has buttons uses those keys; otherwise loadButtons
        // is asked, and it yields nothing by default.
        irButtonKeys = when {
            kind != StepKind.IR || target.isBlank() -> emptyList()
            else -> remotes.firstOrNull { it.id == target }?.buttons?.takeIf { it.isNotEmpty() }?.keys?.toList()
                ?: loadButtons(target).toList()
        }
    }

    HubSection(R.string.scene_details, R.drawable.hub_scenes) {
        OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.name)) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        HubSwitchRow(favorite, { favorite = it }, R.string.favorite_scene, autoScroll = false)
    }

    if (steps.isNotEmpty()) {
        HubSection(R.string.scene_steps) {
            SceneEditorSteps(
                steps = steps,
                onRemove = { removedIndex ->
                    steps = steps.filterIndexed { index, _ -> index != removedIndex }
                },
            )
        }
    }

    HubSection(R.string.scene_step_builder) {
        // Changing the kind clears target and command, and picking a target or snippet clears the
        // other, so values from an earlier choice never leak into the added step. Only onAdd
        // resets target afterwards.
        SceneStepBuilder(
            stepKind = kind,
            onKindChange = {
                kind = it
                target = ""
                command = ""
            },
            moduleTarget = target,
            onModuleTargetChange = {
                target = it
                command = ""
            },
            snippetCommand = command,
            onSnippetCommandChange = {
                command = it
                target = ""
            },
            delay = delay,
            onDelayChange = { delay = it },
            allowErrors = allowErrors,
            onAllowErrorsChange = { allowErrors = it },
            irRemotes = remotes,
            miCommands = wifiTvs.map { it.displayName to it.id },
            irButtonKeys = irButtonKeys,
            onAddIr = { remote, buttonKey ->
                steps = steps + SceneStep(
                    kind = StepKind.IR,
                    target = remote.id,
                    command = buttonKey,
                )
            },
            onAddMi = { deviceId, commandId ->
                steps = steps + SceneStep(
                    kind = StepKind.MI,
                    target = deviceId,
                    command = commandId,
                )
            },
            onAdd = { step ->
                steps = steps + step
                target = ""
            },
            onWolTarget = { target = it },
            onAppTarget = { target = it },
            computers = computers,
            onComputerTarget = { id, computerCommand ->
                target = id
                command = computerCommand
            },
        )
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // copy keeps the original's id and any other fields; only name, favorite and steps change.
        Button(
            onClick = { onSave(original.copy(name = name, favorite = favorite, steps = steps)) },
            enabled = name.isNotBlank() && steps.isNotEmpty(),
        ) { Text(stringResource(R.string.save)) }
        OutlinedButton(onClick = onClose) { Text(stringResource(R.string.cancel)) }
        // Delete is offered only when the original scene's name is non-empty.
        if (original.name.isNotEmpty()) {
            TextButton(onClick = onDelete) { Text(stringResource(R.string.delete)) }
        }
    }
}
