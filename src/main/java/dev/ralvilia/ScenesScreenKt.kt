package dev.ralvilia

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.data.Scene
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.tv.WifiTvClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Saving is launched in `scope` so the click callback returns at once instead of waiting for the
 * database.
 */
private fun onSceneSave(scope: CoroutineScope, db: RemoteDatabase, draft: MutableState<Scene?>, scene: Scene) {
    scope.launch { saveScene(db, scene, draft) }
}

private fun onSceneDelete(scope: CoroutineScope, db: RemoteDatabase, current: Scene, draft: MutableState<Scene?>) {
    scope.launch { deleteScene(db, current, draft) }
}

// Title, favorite badge and the run / edit buttons for one scene.
@Composable
private fun ColumnScope.SceneActions(
    row: SceneRow,
    gate: RiskGate,
    scope: CoroutineScope,
    context: Context,
    remoteProfiles: List<RemoteProfile>,
    computers: State<List<SavedComputer>>,
    transmitter: IrTransmitter,
    desktop: DesktopViewModel,
    tvStore: WifiTvStore,
    tvClient: WifiTvClient,
    toggles: Map<String, Boolean>,
    record: (String, Outcome, CommandProvenance?) -> Unit,
    db: RemoteDatabase,
    running: MutableState<Job?>,
    result: MutableState<Outcome?>,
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
            onClick = { scenesScreenExecute(gate, scope, running, result, context, remoteProfiles, transmitter, desktop, tvStore, tvClient, toggles, record, computers, db, row.scene()) },
            enabled = running.value == null,
            modifier = Modifier.weight(1f),
        ) { Text(stringResource(R.string.scene_run)) }
        // A non-null draft holds the scene being edited. Save and delete also take this draft.
        OutlinedButton(onClick = { draft.value = row.scene() }) {
            Text(stringResource(R.string.edit))
        }
    }
}

private fun onTemplateChosen(scope: CoroutineScope, db: RemoteDatabase, templateScene: Scene) {
    scope.launch { applyTemplate(db, templateScene) }
}
