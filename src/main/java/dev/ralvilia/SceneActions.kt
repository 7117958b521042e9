package dev.ralvilia

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneResult
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.tv.WifiTvClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saving is launched in `scope` so the click callback returns at once instead of waiting for the
 * database.
 */
internal fun onSceneSave(scope: CoroutineScope, db: RemoteDatabase, draft: MutableState<Scene?>, scene: Scene) {
    scope.launch { saveScene(db, scene, draft) }
}

internal fun onSceneDelete(scope: CoroutineScope, db: RemoteDatabase, current: Scene, draft: MutableState<Scene?>) {
    scope.launch { deleteScene(db, current, draft) }
}

// Title, favorite badge and the run / edit buttons for one scene.
@Composable
internal fun ColumnScope.SceneActions(
    row: SceneRow,
    gate: RiskGate,
    scope: CoroutineScope,
    context: Context,
    remoteProfiles: List<RemoteProfile>,
    computers: State<List<ComputerRow>>,
    transmitter: IrTransmitter,
    desktop: DesktopViewModel,
    tvStore: WifiTvStore,
    tvClient: WifiTvClient,
    toggles: MutableMap<String, Boolean>,
    record: (String, String, Boolean) -> Unit,
    db: RemoteDatabase,
    running: MutableState<Job?>,
    result: MutableState<SceneResult?>,
    draft: MutableState<Scene?>,
) {
    Text(row.name, style = MaterialTheme.typography.titleMedium)
    if (row.favorite) {
        Text(stringResource(R.string.favorite), color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(
            onClick = { executeScene(gate, scope, running, result, context, remoteProfiles, transmitter, desktop, tvStore, tvClient, toggles, record, computers, db, row.scene()) },
            enabled = running.value == null,
            modifier = Modifier.weight(1f),
        ) { Text(stringResource(R.string.scene_run)) }
        // A non-null draft holds the scene being edited. Save and delete also take this draft.
        OutlinedButton(onClick = { draft.value = row.scene() }) {
            Text(stringResource(R.string.edit))
        }
    }
}

internal fun onTemplateChosen(scope: CoroutineScope, db: RemoteDatabase, templateScene: Scene) {
    scope.launch { applyTemplate(db, templateScene) }
}

/** Stores [scene] (a new id inserts, a known id replaces) and closes the editor. */
private suspend fun saveScene(db: RemoteDatabase, scene: Scene, draft: MutableState<Scene?>) {
    db.scenes().save(SceneRow.from(scene))
    draft.value = null
}

/** Removes the scene being edited and closes the editor. */
private suspend fun deleteScene(db: RemoteDatabase, current: Scene, draft: MutableState<Scene?>) {
    db.scenes().delete(current.id)
    draft.value = null
}

/** Saves a scene built from a macro template; the template's fixed id keeps it from doubling. */
private suspend fun applyTemplate(db: RemoteDatabase, templateScene: Scene) {
    db.scenes().save(SceneRow.from(templateScene))
}

/** One entry of a [Choice]: the stored [key] and the [label] shown for it. */
internal data class Option(val key: String, val label: String)

/**
 * Read-only picker: a button showing the current choice that opens a dropdown to pick another.
 * The value is the key of the selected option.
 */
@Composable
internal fun Choice(options: List<Option>, value: String, label: Int, select: (String) -> Unit) {
    // One flag opens either the dropdown or the dialog. It is lost on configuration change because
    // it uses remember, not rememberSaveable.
    val open = remember { mutableStateOf(false) }
    // For long option lists this button opens a searchable dialog.
    // A short list keeps the plain dropdown menu.
    val searchable = options.size > 25
    Box(contentAlignment = Alignment.TopStart) {
        // Disabled with no options, so an empty menu or dialog never opens.
        OutlinedButton(onClick = { open.value = true }, enabled = options.isNotEmpty()) {
            // Fall back to the label text (not the raw stored value) if the option no longer exists.
            Text(options.firstOrNull { it.key == value }?.label ?: stringResource(label))
        }
        // With more than 25 options, say 26, only the dialog is composed here, never the dropdown.
        if (!searchable) {
            DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label) },
                        onClick = { select(option.key); open.value = false },
                    )
                }
            }
        }
    }
    // Long lists open search-as-you-type instead of a dropdown.
    if (searchable && open.value) {
        // This state leaves composition when the dialog closes, so each opening starts with an
        // empty query.
        val query = remember(open.value) { mutableStateOf("") }
        val filtered = remember(options, query.value) {
            val q = query.value
            // A blank or spaces-only query shows every option. Otherwise the label, not the key,
            // must contain the text, ignoring case.
            if (q.isBlank()) options else options.filter { it.label.contains(q, ignoreCase = true) }
        }
        // The confirm button only closes. A selection is made solely by tapping a row.
        AlertDialog(
            onDismissRequest = { open.value = false },
            confirmButton = { ChoiceDismissButton(open) },
            title = { Text(stringResource(label)) },
            // Type to filter, tap a row to select it.
            text = { ChoiceColumn(query, filtered, options, select, open) },
        )
    }
}
