/*
 * Builds the Scenes tab and runs saved scenes step by step. runSavedScene gives a SceneRunner a
 * send callback that matches each step's kind, looks up its target by id and sends the command
 * over IR, the desktop connection, wake-on-LAN or the Wi-Fi TV client, returning a Boolean for
 * each step. ScenesScreen collects scenes, remotes, TVs and computers as Compose state and passes
 * them to scenesPage. scenesPage shows the editor while draft holds a scene, and otherwise shows
 * the scene list, switcher and macro templates. executeScene puts each run behind the risk gate
 * and keeps the launched job in running, and the Cancel button and progress bar read that job.
 */
package dev.ralvilia

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.data.MacroDevices
import dev.ralvilia.data.RiskAction
import dev.ralvilia.data.Scene
import dev.ralvilia.data.SceneResult
import dev.ralvilia.data.SceneRunner
import dev.ralvilia.data.SceneStep
import dev.ralvilia.data.StepKind
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.LgAc
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.tv.TvKey
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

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
    context: Context,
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
): SceneResult = SceneRunner(send = { step: SceneStep ->
    when (step.kind) {
        // IR steps need a remote with buttons: press maps the step's command to a code through
        // them, so a summary with no buttons cannot send anything on its own.
        StepKind.IR -> {
            // Prefer the cached summary only when it has the buttons needed to
            // resolve the command. Otherwise resolve by id off the UI thread.
            val cached = remotes.firstOrNull { it.id == step.targetId }
            // If the resolver returns null, the buttonless cached summary is used as a last
            // resort. If there is no cached entry either, the whole expression is null and the
            // step fails through the early return.
            val resolved = if (cached != null && cached.buttons.isNotEmpty()) {
                cached
            } else {
                // An injected remoteResolver takes the place of the database lookup, so callers
                // can supply profiles without context-based resolution.
                val resolver: suspend (String) -> RemoteProfile? =
                    remoteResolver ?: { id -> resolveRemoteProfile(context, id) }
                withContext(Dispatchers.IO) { resolver(step.targetId) } ?: cached
            } ?: return@SceneRunner false
            // Reads the current toggle before flipping it, so press receives the old value. For
            // example, the first run of a remote passes on = false and stores true, and the next
            // run passes true and stores false. Both sending branches below flip the toggle.
            val on = toggles[resolved.id] ?: false
            toggles[resolved.id] = !on
            // LgAc remotes send a full AC state for POWER, ON and OFF instead of a single button
            // code. Every other command on those remotes goes through press like any other remote.
            val ok = if (
                resolved.acProtocol == LgAc.ID &&
                step.command in setOf("POWER", "ON", "OFF")
            ) {
                withContext(Dispatchers.IO) { sendAcState(transmitter, step) }
            } else {
                // press returns null when the remote has no code for the command, and the step
                // then counts as failed without transmitting.
                resolved.press(step.command, on)?.let { code ->
                    withContext(Dispatchers.IO) { sendPress(transmitter, code) }
                } ?: false
            }
            // Recorded under the remote's display name, not its id, after the send result is
            // known.
            record("ir.press", resolved.name, ok)
            ok
        }
        // Runs only on the computer that is online right now, and only when its peer id equals the
        // saved target id.
        StepKind.COMPUTER -> {
            // Any connection state other than Online leaves online null, so the id check below is
            // false and the step fails.
            val online = desktop.connection.value as? ConnectionState.Online
            // Do not redirect a saved action to another connected computer.
            if (online?.peer?.id == step.targetId && step.command in pcCommands) {
                // The command token is split at its first colon. For example, "media.cmd:next"
                // becomes the action pair "media.cmd" and "next". Only keys of pcCommands get this
                // far, so each token has a colon.
                desktop.send(
                    DesktopCommands.action(
                        step.command.substringBefore(':'),
                        step.command.substringAfter(':'),
                    ),
                )
            } else false
        }
        // Wake steps need the saved computer to still exist with a non-blank MAC list. A computer
        // whose MACs were cleared after saving fails the step.
        StepKind.WAKE -> {
            val c = computers.firstOrNull { it.id == step.targetId && it.macs.isNotBlank() }
            if (c == null) false else {
                // Wake packets are sent on the IO dispatcher because they involve network I/O.
                withContext(Dispatchers.IO) { wakeComputer(context, c) }
                // Treated as dispatched without waiting for an acknowledgement.
                record("wake", c.name, true)
                true
            }
        }
        // TV steps go through executeTvStep, which reports failure for unknown TVs or keys instead
        // of throwing.
        StepKind.TV -> {
            val ok = executeTvStep(wifiTvStore, wifiTvClient, step.targetId, step.command)
            // The record label joins target id and command. For example, target "tv1" with "POWER"
            // is recorded as "tv1:POWER".
            record("tv.press", step.targetId + ":" + step.command, ok)
            ok
        }
        // Wait steps send nothing and always succeed.
        StepKind.WAIT -> true
    }
}).run(scene)

/**
 * Sends one TV step to the saved TV [targetId]: "wake" sends wake-on-LAN to its MAC address, any
 * other command names a [TvKey]. A TV that is no longer saved, or an unknown key, fails the step.
 */
private suspend fun executeTvStep(
    store: WifiTvStore,
    client: WifiTvClient,
    targetId: String,
    command: String,
): Boolean {
    // The TV is looked up in the store each time the step runs, so a TV removed after the scene
    // was saved fails here.
    val device = store.find(targetId) ?: return false
    if (command == "wake") return client.wake(device.macAddress)
    // Keys match TvKey entry names exactly and case-sensitively. For example, "VOLUME_UP" matches
    // but "volume_up" fails the step.
    val key = TvKey.entries.firstOrNull { it.name == command } ?: return false
    return client.sendKey(device, key)
}

/**
 * The Scenes tab: saved scenes with run, edit and delete, the scene editor and the macro
 * templates. With [favoritesOnly] only favourite scenes are listed (the quick-open view).
 * Runs are guarded by [LocalRiskGate] ([RiskAction.SCENES]) and recorded through
 * [LocalActionRecorder]; both come from the app root.
 */
@Composable
fun ScenesScreen(
    transmitter: IrTransmitter,
    desktop: DesktopViewModel,
    favoritesOnly: Boolean = false,
    wifiTvStore: WifiTvStore? = null,
    wifiTvClient: WifiTvClient? = null,
    universalSwitcher: List<SwitcherDevice> = emptyList(),
    onSwitchDevice: (SwitcherDevice) -> Unit = {},
    onOpenVoice: (() -> Unit)? = null,
) {
    // Owns the screen's shared state and passes it all to scenesPage; nothing here draws content
    // directly.
    val context = LocalContext.current
    // The database handle is remembered per context, so recompositions reuse it.
    val db = remember(context) { RemoteDatabase.get(context) }
    // Falls back to a screen-local store and client when the caller does not pass them in.
    // Passed-in instances are shared with the caller.
    val tvStore = wifiTvStore ?: remember(context) { WifiTvStore(context) }
    val tv = wifiTvClient ?: remember { WifiTvClient() }
    val scope = rememberCoroutineScope()
    val riskGate = LocalRiskGate.current
    val recorder = LocalActionRecorder.current

    // The flows are remembered per database so that collectAsState keeps one subscription across
    // recompositions instead of resubscribing to a new flow object.
    val rows = remember(db) { db.scenes().observe() }.collectAsState(initial = emptyList())
    val remotes by remember(db) { db.remotes().observe() }.collectAsState(initial = emptyList())
    val tvs = tvStore.devices.collectAsState(initial = emptyList())
    val computers = desktop.computers.collectAsState(initial = emptyList())

    // Remotes whose summary fails to decode are dropped.
    val remoteProfiles = remember(remotes) { remotes.mapNotNull { it.decodeSummary() } }
    // A non-null draft switches the page into the editor, and null returns it to the list.
    val draft = remember { mutableStateOf<Scene?>(null) }
    // The running scene and its last result.
    val running = remember { mutableStateOf<Job?>(null) }
    // Cleared when a new run starts and filled by the run itself, so it shows the outcome of the
    // most recent run only.
    val lastResult = remember { mutableStateOf<SceneResult?>(null) }
    // On/off toggle state per device.
    val toggles = remember { mutableMapOf<String, Boolean>() }

    // Back steps out of the builder to the scene list rather than the app.
    BackHandler(enabled = draft.value != null) { draft.value = null }

    // HubPage supplies the ColumnScope that scenesPage is declared on.
    HubPage {
        scenesPage(
            remoteProfiles = remoteProfiles,
            db = db,
            scope = scope,
            universalSwitcher = universalSwitcher,
            onSwitchDevice = onSwitchDevice,
            onOpenVoice = onOpenVoice,
            favoritesOnly = favoritesOnly,
            draft = draft,
            wifiTvs = tvs,
            computers = computers,
            rows = rows,
            gate = riskGate,
            context = context,
            transmitter = transmitter,
            desktop = desktop,
            tvStore = tvStore,
            tvClient = tv,
            toggles = toggles,
            record = recorder,
            running = running,
            result = lastResult,
        )
    }
}

/**
 * Entry point for the run buttons. It asks the risk gate first and, once the gate allows it,
 * launches the scene on the screen's coroutine scope.
 */
internal fun executeScene(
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
    toggles: MutableMap<String, Boolean>,
    record: (String, String, Boolean) -> Unit,
    computers: State<List<ComputerRow>>,
    db: RemoteDatabase,
    scene: Scene,
) {
    // The body runs only if the gate calls back, so a declined SCENES risk starts nothing and
    // leaves result and running untouched.
    gate.request(RiskAction.SCENES) {
        // Only one scene runs at a time.
        if (running.value != null) return@request
        // Clears the previous outcome so its text disappears while the new run is in progress.
        result.value = null
        // executeScene (ExecuteScene.kt) publishes the result before it clears the job, so the
        // progress bar and Cancel button disappear with the result text already in place.
        running.value = scope.launch {
            // Resolves to the overload that takes the computers state, the database and both state
            // holders. That overload fills result and clears running when it finishes.
            executeScene(
                context,
                scene,
                remoteProfiles,
                transmitter,
                desktop,
                tvStore,
                tvClient,
                toggles,
                record,
                computers,
                db,
                result,
                running,
            )
        }
    }
}

/**
 * Renders either the editor or the scene list, never both: the editor branch returns early.
 */
@Composable
private fun ColumnScope.scenesPage(
    remoteProfiles: List<RemoteProfile>,
    db: RemoteDatabase,
    scope: CoroutineScope,
    universalSwitcher: List<SwitcherDevice>,
    onSwitchDevice: (SwitcherDevice) -> Unit,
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
    toggles: MutableMap<String, Boolean>,
    record: (String, String, Boolean) -> Unit,
    running: MutableState<Job?>,
    result: MutableState<SceneResult?>,
) {
    // Reads the draft once so the editor and its callbacks all refer to the same scene during this
    // composition.
    val current = draft.value
    if (current != null) {
        HubBack(R.string.scenes) { draft.value = null }
        // New drafts start with a blank name, so they get the "new scene" title. Saved scenes need
        // a non-blank name, so they get the edit title.
        HubIntro(if (current.name.isBlank()) R.string.new_scene else R.string.edit_scene)
        val tvs = wifiTvs.value
        val computerList = computers.value
        // The loader and the save callback are remembered so the editor receives stable lambdas
        // across recompositions.
        val loadIrButtons = remember(db) { irButtonLoader(db) }
        val onSave = remember(scope, db) {
            { scene: Scene -> onSceneSave(scope, db, draft, scene) }
        }
        // SceneEditor is keyed on this draft, so replacing the draft resets its name, favourite
        // and step fields.
        SceneEditor(
            original = current,
            remotes = remoteProfiles,
            wifiTvs = tvs,
            computers = computerList,
            loadButtons = loadIrButtons,
            onSave = onSave,
            onClose = { draft.value = null },
            onDelete = { onSceneDelete(scope, db, current, draft) },
        )
        return
    }

    // Everything below is the list view, shown only when no draft is open.
    HubIntro(R.string.scenes, R.string.scenes_detail)
    UniversalDeviceSwitcher(
        devices = universalSwitcher,
        onSelect = onSwitchDevice,
    )
    // The voice button appears only when the caller supplies a handler for it.
    if (onOpenVoice != null) {
        OutlinedButton(
            onClick = onOpenVoice,
            modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        ) { Text(stringResource(R.string.voice_control)) }
    }
    if (!favoritesOnly) {
        // The favourites view cannot create scenes. New scenes get a random UUID and a blank name,
        // and the blank name is what hides Delete in the editor.
        Button(
            onClick = {
                draft.value = Scene(UUID.randomUUID().toString(), "", steps = emptyList())
            },
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.new_scene)) }
    }

    // In the full view every row passes the filter. In favourites view only rows marked favourite
    // remain.
    val visible = rows.value.filter { !favoritesOnly || it.favorite }
    // The empty message depends on the view: favourites gets a single hint, and the full view gets
    // a title and a detail line.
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
    // Each scene gets its own section with run, edit and delete controls, and those controls share
    // the same running and result state.
    visible.forEach { row ->
        HubSection {
            SceneActions(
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
    // Progress and Cancel are shown for as long as a job sits in running, whichever row started
    // it.
    if (running.value != null) {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        // Cancel only cancels the job. Clearing running is left to the run itself.
        TextButton(onClick = { running.value?.cancel() }) {
            Text(stringResource(R.string.cancel))
        }
    }
    // Shows the completed count and the number of failed steps from the last run. For example, a
    // result with 4 completed and 1 failed step fills the two placeholders with 4 and 1.
    result.value?.let {
        Text(
            stringResource(R.string.scene_result, it.completed, it.failedSteps.size),
        )
    }

    // Macro templates are only offered in the full view.
    if (!favoritesOnly) {
        val tvDevices = wifiTvs.value
        val computerList = computers.value
        // Template targets are the first remote of each device type and the first Wi-Fi TV and
        // computer. Any category with no device yields a null id.
        val macroDevices = remember(remoteProfiles, tvDevices, computerList) {
            MacroDevices(
                tvId = remoteProfiles.firstOrNull { it.deviceType == "TV" }?.id,
                soundbarId = remoteProfiles.firstOrNull { it.deviceType == "AUDIO" }?.id,
                acId = remoteProfiles.firstOrNull { it.deviceType == "AC" }?.id,
                wifiTvId = tvDevices.firstOrNull()?.id,
                computerId = computerList.firstOrNull()?.id,
            )
        }
        // Uses the ids of all saved scenes, not just the visible ones, so favourites filtering
        // does not change what the card is told.
        val existingIds = rows.value.map { it.id }.toSet()
        // Chosen templates go to onTemplateChosen with the screen's scope and database, bypassing
        // the editor.
        MacroTemplatesCard(
            devices = macroDevices,
            onSaveScene = { templateScene -> onTemplateChosen(scope, db, templateScene) },
            savedSceneIds = existingIds,
        )
    }
}

/**
 * The editor's IR button loader: the button keys of the saved remote [id], read from its full
 * profile, since a large remote's summary carries no buttons.
 */
private fun irButtonLoader(db: RemoteDatabase): suspend (String) -> Set<String> =
    { id -> db.remotes().findFull(id)?.buttons?.keys.orEmpty() }

// ── Editor ───────────────────────────────────────────────────────────────────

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
    // Name, favourite and steps are keyed on original, so opening another draft reloads them. The
    // step-builder fields below keep their values across drafts while the editor stays composed.
    val name = remember(original) { mutableStateOf(original.name) }
    val favorite = remember(original) { mutableStateOf(original.favorite) }
    val steps = remember(original) { mutableStateOf(original.steps) }
    var kind by remember { mutableStateOf(StepKind.IR) }
    var target by remember { mutableStateOf("") }
    var command by remember { mutableStateOf("") }
    var delay by remember { mutableStateOf("0") }
    var allowErrors by remember { mutableStateOf(false) }
    var irButtonKeys by remember { mutableStateOf(emptyList<String>()) }
    // Button keys of the chosen IR remote; loaded on demand when the profile carries none.
    LaunchedEffect(kind, target, remotes) {
        // Non-IR kinds and a blank target give no keys. A remote whose profile already has buttons
        // uses them directly, and one with an empty button map falls back to loadButtons.
        irButtonKeys = when {
            kind != StepKind.IR || target.isBlank() -> emptyList()
            else -> remotes.firstOrNull { it.id == target }?.buttons?.takeIf { it.isNotEmpty() }?.keys?.toList()
                ?: loadButtons(target).toList()
        }
    }

    // Name and favourite are edited through shared states that are only written back on Save.
    HubSection(R.string.scene_details, R.drawable.hub_scenes) {
        nameAndFavoriteFields(name, favorite)
    }

    // The steps section is hidden until at least one step exists.
    if (steps.value.isNotEmpty()) {
        HubSection(R.string.scene_steps) {
            stepsFields(steps)
        }
    }

    HubSection(R.string.scene_add_step) {
        Text(
            stringResource(R.string.scene_delay_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Switching kind clears target and command, because the options for the old kind do not
        // apply to the new one.
        Choice(
            StepKind.entries.map { Option(it.name, stringResource(stepLabel(it))) },
            kind.name,
            R.string.step_type,
        ) {
            kind = StepKind.valueOf(it)
            target = ""
            command = ""
        }

        // WAIT, the only remaining kind, has no targets.
        val targets = when (kind) {
            StepKind.IR -> remotes.map { Option(it.id, it.name) }
            StepKind.TV -> wifiTvs.map { Option(it.id, it.name) }
            StepKind.COMPUTER -> computers.map { Option(it.id, it.name) }
            // Only computers with a known MAC address can be woken.
            StepKind.WAKE -> computers.filter { it.macs.isNotBlank() }.map { Option(it.id, it.name) }
            else -> emptyList()
        }
        // No target picker is shown for WAIT.
        if (kind != StepKind.WAIT) {
            // Picking a different target clears the command, since IR button keys depend on the
            // chosen remote.
            Choice(targets, target, R.string.step_target) {
                target = it
                command = ""
            }
        }

        val commands = when (kind) {
            // IR options use the raw button key as both key and label.
            StepKind.IR -> irButtonKeys.map { Option(it, it) }
            StepKind.TV -> tvCommands.map { (key, label) -> Option(key, stringResource(label)) }
            StepKind.COMPUTER -> pcCommands.map { (key, label) -> Option(key, stringResource(label)) }
            else -> emptyList()
        }
        // WAKE and WAIT get no command picker, so their steps keep an empty command.
        if (kind == StepKind.IR || kind == StepKind.COMPUTER || kind == StepKind.TV) {
            Choice(commands, command, R.string.step_command) { command = it }
        }

        // Only digits are kept, up to five of them, so the field holds 0 to 99999. Values above
        // 30000 are rejected by the ready check, not by the field.
        OutlinedTextField(
            value = delay,
            onValueChange = { delay = it.filter(Char::isDigit).take(5) },
            label = { Text(stringResource(R.string.step_delay)) },
        )
        HubSwitchRow(allowErrors, { allowErrors = it }, R.string.continue_on_error, autoScroll = false)

        // An empty field parses to null and blocks adding. The digit filter already rules out
        // negative values.
        val ms = delay.toLongOrNull()
        // A step can be added while under 40 steps, with a delay of 0..30000 ms and
        // a target (and, except for wake steps, a command) picked from the offered options.
        val ready = steps.value.size < 40 && ms != null && ms in 0L..30_000L &&
            (kind == StepKind.WAIT || (targets.any { it.key == target } &&
                (kind == StepKind.WAKE || commands.any { it.key == command })))
        // ms is non-null whenever the button is enabled because ready checks it, so requireNotNull
        // does not throw from an enabled click.
        OutlinedButton(
            onClick = {
                steps.value = steps.value + SceneStep(kind, target, command, requireNotNull(ms), allowErrors)
            },
            enabled = ready,
        ) {
            Text(stringResource(R.string.add_step))
        }
    }

    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Saving trims the name and needs a non-blank name and at least one step. It keeps the
        // original id, so an edit replaces the same scene.
        Button(
            onClick = {
                onSave(original.copy(name = name.value.trim(), favorite = favorite.value, steps = steps.value))
            },
            enabled = name.value.isNotBlank() && steps.value.isNotEmpty(),
        ) { Text(stringResource(R.string.save)) }
        OutlinedButton(onClick = onClose) { Text(stringResource(R.string.cancel)) }
        // Delete appears only for drafts that already have a name, which excludes freshly created
        // scenes.
        if (original.name.isNotEmpty()) {
            TextButton(onClick = onDelete) { Text(stringResource(R.string.delete)) }
        }
    }
}

@Composable
fun ColumnScope.nameAndFavoriteFields(
    nameState: MutableState<String>,
    favoriteState: MutableState<Boolean>,
) {
    // Scene names are capped at 100 characters.
    OutlinedTextField(
        value = nameState.value,
        onValueChange = { nameState.value = it.take(100) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.name)) },
    )
    // Favourite is written to the shared state immediately, but is only persisted when the editor
    // saves.
    HubSwitchRow(favoriteState.value, { favoriteState.value = it }, R.string.favorite, autoScroll = false)
}

@Composable
fun ColumnScope.stepsFields(stepsState: MutableState<List<SceneStep>>) {
    // Summaries number steps from 1 and show each step's kind label and delay in milliseconds.
    stepsState.value.forEachIndexed { index, step ->
        Text(
            stringResource(
                R.string.scene_step_summary,
                index + 1,
                stringResource(stepLabel(step.kind)),
                step.delayMs,
            ),
        )
        ActionGrid(
            listOf(
                R.string.move_up to {
                    // Move up removes the step and reinserts it one slot earlier. For example,
                    // [A,B,C] at index 2 becomes [A,C,B]. A new list is assigned so the state
                    // registers the change.
                    if (index > 0) {
                        stepsState.value = stepsState.value.toMutableList().apply {
                            add(index - 1, removeAt(index))
                        }
                    }
                },
                R.string.move_down to {
                    // Move down is the mirror case. For example, [A,B,C] at index 0 becomes
                    // [B,A,C]. The last step cannot move further down.
                    if (index < stepsState.value.lastIndex) {
                        stepsState.value = stepsState.value.toMutableList().apply {
                            add(index + 1, removeAt(index))
                        }
                    }
                },
                R.string.delete to { stepsState.value = stepsState.value.filterIndexed { i, _ -> i != index } },
            ),
        )
    }
}

// Body of the choice picker dialog: a search field, the match count and the
// list of matching options.
@Composable
internal fun ChoiceColumn(
    query: MutableState<String>,
    filtered: List<Option>,
    options: List<Option>,
    select: (String) -> Unit,
    show: MutableState<Boolean>,
) {
    // The caller does the filtering; this body only renders the query, the counts and the filtered
    // options.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = query.value,
            // The search text is capped at 100 characters.
            onValueChange = { query.value = it.take(100) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.search)) },
            singleLine = true,
        )
        // Shows how many options match out of the total. For example, 3 of 12.
        Text(
            text = stringResource(R.string.catalog_matches_count, filtered.size, options.size),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (filtered.isEmpty()) {
            Text(stringResource(R.string.no_catalog_matches))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Items are keyed by option key, so keys must be distinct within the filtered
                // list, as LazyColumn requires unique keys.
                items(filtered, key = { it.key }) { option ->
                    TextButton(onClick = {
                        select(option.key)
                        show.value = false
                    }) {
                        Text(option.label, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

/**
 * Closes the picker without calling select, which leaves the current choice unchanged.
 */
@Composable
internal fun ChoiceDismissButton(show: MutableState<Boolean>) {
    TextButton(onClick = { show.value = false }) { Text(stringResource(R.string.cancel)) }
}

/**
 * Maps every StepKind to its display label. The when has no else branch, so a new kind cannot
 * compile without a label.
 */
private fun stepLabel(kind: StepKind): Int = when (kind) {
    StepKind.IR -> R.string.infrared
    StepKind.TV -> R.string.smart_tv
    StepKind.COMPUTER -> R.string.computer
    StepKind.WAKE -> R.string.wake
    StepKind.WAIT -> R.string.wait_step
}
