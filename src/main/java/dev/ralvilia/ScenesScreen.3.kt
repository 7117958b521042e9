package dev.ralvilia

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.data.MacroDevices
import dev.ralvilia.data.RiskAction
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneResult
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.UUID

// This part of the file holds the scene-launch action and the composable page
// that lays out the scenes list, the draft editor and the macro templates.
// Members used here but declared in other parts of the file:
//   private fun sceneRows(rows: State<List<SceneRow>>): List<SceneRow>
//   private fun wifiTvDevices(wifiTvs: State<List<WifiTvDevice>>): List<WifiTvDevice>
//   fun computerRows(computers: State<List<ComputerRow>>): List<ComputerRow>
//   private fun draftScene(draft: MutableState<Scene?>): Scene?
//   fun setDraftScene(draft: MutableState<Scene?>, scene: Scene?)
//   private fun currentJob(running: MutableState<Job?>): Job?
//   fun setCurrentJob(running: MutableState<Job?>, job: Job?)
//   private fun sceneResult(result: MutableState<SceneResult?>): SceneResult?
//   fun setSceneResult(result: MutableState<SceneResult?>, value: SceneResult?)
//   private fun saveSceneDraft(scope: CoroutineScope, db: RemoteDatabase, draft: MutableState<Scene?>, scene: Scene)
//   private fun saveCurrentScene(scope: CoroutineScope, db: RemoteDatabase, current: Scene, draft: MutableState<Scene?>)
//   private fun addTemplateScene(scope: CoroutineScope, db: RemoteDatabase, templateScene: Scene)
private fun executeScene(
    gate: RiskGate,
    scope: CoroutineScope,
    running: MutableState<Job?>,
    result: MutableState<SceneResult?>,
    context: Context,
    remoteProfiles: List<RemoteProfile>,
    transmitter: IrTransmitter,
    desktop: DesktopViewModel,
    tvStore: WifiTvStore,
    tvClient: WifiTvClient,
    toggles: Map<String, Boolean>,
    record: (String, String, Boolean) -> Unit,
    computers: State<List<ComputerRow>>,
    db: RemoteDatabase,
    scene: Scene,
) {
    // Nothing below runs unless RiskGate calls this block for RiskAction.SCENES, so the
    // running-job check and the launch both sit behind the gate.
    gate.request(RiskAction.SCENES) {
        // Only one scene runs at a time.
        if (currentJob(running) != null) return@request
        // The previous result is cleared before the new job starts, so an old completed/failed
        // count is never shown next to a new run's progress bar.
        setSceneResult(result, null)
        setCurrentJob(
            running,
            scope.launch {
                // Computers and their actions are read once per run; every lookup the executors
                // make during this run sees this snapshot, not later database changes.
                val savedComputers = db.computers()
                val savedActions = db.computerActions()
                val executor = RemoteSceneExecutor(
                    shortIrOutcome =
                        ActionExecutor(context, remoteProfiles, transmitter::canEmit)::emit,
                    longRemoteProfiles = { id ->
                        remoteProfiles.firstOrNull { it.id == id }
                    },
                    media =
                        WifiTvMediaExecutor(remoteProfiles, tvStore, tvClient, ::wakeComputer),
                    light = AlliancePhilipsHueExecutor(UserScopedSecretVault(context)),
                    computer =
                        WakeOnLanExecutor { id ->
                            savedComputers.firstOrNull { it.id == id }
                        },
                    toggleState = { id -> toggles[id] == true },
                    setToggleState = record,
                )
                val sceneResult =
                    SceneRunner(
                        executor = executor,
                        computerStepExecutor =
                            DesktopComputerSceneStepExecutor(
                                ComputerActionExecutor(
                                    { savedComputers },
                                    { savedActions },
                                    { desktop },
                                    GuardedSmartLifeComputerController(
                                        SceneComputerSafetyGate(context, savedComputers)
                                    ),
                                ),
                                { id ->
                                    computers.value.firstOrNull { it.id == id }?.let {
                                        ComputerChoice(it.id, it.name)
                                    }
                                },
                            ),
                    )
                        .run(scene)
                // The result is published before the job is cleared, so the progress bar and
                // Cancel button disappear with the result text already in place.
                setSceneResult(result, sceneResult)
                setCurrentJob(running, null)
            },
        )
    }
}

@Composable
private fun ColumnScope.scenesPage(
    remoteProfiles: List<RemoteProfile>,
    db: RemoteDatabase,
    scope: CoroutineScope,
    universalSwitcher: List<UniversalDeviceSwitchTarget>,
    onSwitchDevice: (UniversalDeviceSwitchTarget) -> Unit,
    onOpenVoice: (() -> Unit)?,
    favoritesOnly: Boolean,
    draft: MutableState<Scene?>,
    wifiTvs: State<List<WifiTvDevice>>,
    computers: State<List<ComputerRow>>,
    rows: State<List<SceneRow>>,
    gate: RiskGate,
    context: Context,
    transmitter: IrTransmitter,
    desktop: DesktopViewModel,
    tvStore: WifiTvStore,
    tvClient: WifiTvClient,
    toggles: Map<String, Boolean>,
    record: (String, String, Boolean) -> Unit,
    running: MutableState<Job?>,
    result: MutableState<SceneResult?>,
) {
    // A non-null draft switches the whole page to the editor; the return at the end of that branch
    // keeps the list, switcher and templates from drawing under it.
    val current = draftScene(draft)
    if (current != null) {
        HubBack(R.string.scenes) { setDraftScene(draft, null) }
        // Any draft with a blank name, including one just made by the New scene button, gets the
        // "new scene" heading.
        HubIntro(if (current.name.isBlank()) R.string.new_scene else R.string.edit_scene)
        val tvs = wifiTvDevices(wifiTvs)
        val computerList = computerRows(computers)
        // Keyed on db (and scope below) so the editor gets the same callback objects across
        // recompositions until those inputs change.
        val onSync = remember(db) { sceneSyncAction(db) }
        val onSave = remember(scope, db) {
            { scene: Scene -> saveSceneDraft(scope, db, draft, scene) }
        }
        SceneEditor(
            scene = current,
            remoteProfiles = remoteProfiles,
            wifiTvs = tvs,
            computers = computerList,
            onSyncComputer = onSync,
            onSave = onSave,
            onBack = { setDraftScene(draft, null) },
            onDiscard = { saveCurrentScene(scope, db, current, draft) },
        )
        return
    }

    HubIntro(R.string.scenes, R.string.scenes_detail)
    UniversalDeviceSwitcher(
        targets = universalSwitcher,
        onSwitch = onSwitchDevice,
    )
    if (onOpenVoice != null) {
        OutlinedButton(
            onClick = onOpenVoice,
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        ) { Text(stringResource(R.string.voice_control)) }
    }
    // In favorites-only mode the page only runs existing favorites, so creating scenes and the
    // macro templates are hidden.
    if (!favoritesOnly) {
        Button(
            onClick = {
                setDraftScene(draft, Scene(UUID.randomUUID().toString(), "", steps = emptyList()))
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.new_scene)) }
    }

    // With favoritesOnly false every row passes; with it true only rows marked favorite remain.
    val visible = sceneRows(rows).filter { !favoritesOnly || it.favorite }
    // An empty favorites view and an empty scene list show different messages.
    if (visible.isEmpty()) {
        if (favoritesOnly) {
            HubEmpty(R.drawable.hub_scenes, R.string.scene_favorites_empty)
        } else {
            HubEmpty(
                R.drawable.hub_scenes,
                R.string.scenes_empty_title,
                R.string.scenes_empty_detail,
            )
        }
    }
    visible.forEach { row ->
        HubSection {
            sceneRowItem(
                row = row,
                gate = gate,
                scope = scope,
                context = context,
                remoteProfiles = remoteProfiles,
                computers = computers,
                transmitter = transmitter,
                desktop = desktop,
                tvStore = tvStore,
                tvClient = tvClient,
                toggles = toggles,
                record = record,
                db = db,
                running = running,
                result = result,
                draft = draft,
            )
        }
    }
    if (currentJob(running) != null) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // The job is read again at click time, so a run that already finished makes the click do
        // nothing.
        TextButton(onClick = { currentJob(running)?.cancel() }) {
            Text(stringResource(R.string.cancel))
        }
    }
    sceneResult(result)?.let {
        Text(
            stringResource(R.string.scene_result, it.completed, it.failedSteps.size),
        )
    }

    if (!favoritesOnly) {
        val tvDevices = wifiTvDevices(wifiTvs)
        val computerList = computerRows(computers)
        // Each id is the first profile of that device type, or null when none exists; Wi-Fi TV and
        // computer take the first listed entry.
        val macroDevices = remember(remoteProfiles, tvDevices, computerList) {
            MacroDevices(
                tvId = remoteProfiles.firstOrNull { it.deviceType == "TV" }?.id,
                audioId = remoteProfiles.firstOrNull { it.deviceType == "AUDIO" }?.id,
                acId = remoteProfiles.firstOrNull { it.deviceType == "AC" }?.id,
                wifiTvId = tvDevices.firstOrNull()?.id,
                computerId = computerList.firstOrNull()?.id,
            )
        }
        // Built from all scene rows, not the filtered visible list.
        val existingIds = sceneRows(rows).map { it.id }.toSet()
        MacroTemplatesCard(
            devices = macroDevices,
            onAdd = { templateScene -> addTemplateScene(scope, db, templateScene) },
            existingTemplateIds = existingIds,
        )
    }
}
