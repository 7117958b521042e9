/*
 * Builds the infrared remote screen. One composable keeps all screen state in remembered holders:
 * it loads the catalog brand map and the bundled profiles once, and collects saved remote rows
 * from the database. It hands those holders to irScreenContent, which draws either the open
 * remote's panel, the saved-remote hub or the add-remote wizard. The small value and set helpers
 * read and write the same holders, so lower composables and action functions share one set of
 * state. WizardPanel walks a RemoteWizard through its steps and bumps a revision counter after
 * each change so the step is read again, and sendPower runs the power test on the IO dispatcher.
 */
package dev.ralvilia

import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.PressPlayer
import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.RemoteWizard
import dev.ralvilia.ir.SendResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Hosts the screen and its two dialogs. openRecent and requestedRemoteId are one-shot requests
 * from the caller: each is handled in a LaunchedEffect and then acknowledged through opened or
 * onRequestedRemoteConsumed, so the caller can clear it. onActiveRemoteChanged is called each time
 * the selected remote's id changes, including a change to null when the panel closes.
 */
@Composable
fun IrScreen(
    transmitter: IrTransmitter,
    openRecent: Boolean = false,
    opened: () -> Unit = {},
    requestedRemoteId: String? = null,
    onRequestedRemoteConsumed: () -> Unit = {},
    onActiveRemoteChanged: (RemoteProfile?) -> Unit = {},
    universalSwitcher: List<SwitcherDevice> = emptyList(),
    onSwitchDevice: (SwitcherDevice) -> Unit = {},
    onOpenVoice: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val importedLabel = stringResource(R.string.imported_remote)
    val scope = rememberCoroutineScope()
    // The catalog reads from the app's assets and is rebuilt only when the Context changes.
    val catalog = remember(context) { TvCatalog(context.assets) }
    // Starts empty and is filled by the one-time load effect below. Until then, new wizards are
    // built with an empty map.
    val catalogBrands = remember { mutableStateOf(emptyMap<String, List<String>>()) }
    // Bundled profiles. While this list is empty, both add-remote buttons in irScreenContent stay
    // disabled.
    val builtIn = remember { mutableStateOf(emptyList<RemoteProfile>()) }
    // The DAO is obtained once per Context and shared by every action on this screen.
    val dao = remember(context) { RemoteDatabase.get(context).remotes() }
    // Collected with an empty initial value, so until the first emission the hub shows the
    // no-saved-remotes state.
    val saved by remember(dao) { dao.observe() }.collectAsState(emptyList())
    // When true, rows keep the order the DAO gives them and the move up/down actions are shown.
    val manualMode = remember { mutableStateOf(false) }
    // Row whose rename/delete dialog is open; null means no dialog is shown.
    val editing = remember { mutableStateOf<RemoteRow?>(null) }
    // Newest first unless the user ordered the remotes by hand.
    val orderedRemotes = if (manualMode.value) saved else {
        // sortedByDescending is stable, so rows with equal lastUsed keep their DAO order.
        saved.sortedByDescending { it.lastUsed }
    }
    // Non-null while a remote's panel is open. irScreenContent then draws only that panel, and the
    // back handler below clears it.
    val selected = remember { mutableStateOf<RemoteProfile?>(null) }
    // Active add-remote wizard, or null when the hub list is shown.
    val wizardState = remember { mutableStateOf<RemoteWizard?>(null) }
    // Profile waiting in the import preview dialog. The QR scanner result sets it, and Save or
    // Cancel clears it.
    val importPreview = remember { mutableStateOf<RemoteProfile?>(null) }
    // When true, the import options section shows the invalid-profile message.
    val error = remember { mutableStateOf(false) }
    // A cancelled scan returns null and changes nothing. Text that fails to decode becomes null
    // through getOrNull, so no dialog opens.
    val scanner = rememberLauncherForActivityResult(RemoteScanContract()) { raw ->
        if (raw != null) setQrPreview(importPreview, ProfileCodec.decode(raw).getOrNull())
    }
    // Device type handed to the file import path; it defaults to TV.
    val preferredImportDeviceType = remember { mutableStateOf("TV") }

    // Keyed on openRecent, so it runs again each time the flag changes. opened() acknowledges the
    // request only after the selection has been set.
    LaunchedEffect(openRecent) {
        if (openRecent) {
            // The most recently used row; none saved, or a row that fails to load, yields null,
            // not an error.
            setSelected(selected, loadRecentProfile(dao))
            opened()
        }
    }
    // Opens a remote asked for by id. If the id changes while a lookup runs, the older effect is
    // cancelled and a new one starts.
    LaunchedEffect(requestedRemoteId) {
        // A null id means nothing was requested. The effect exits here without calling
        // onRequestedRemoteConsumed.
        val id = requestedRemoteId ?: return@LaunchedEffect
        val match = withContext(Dispatchers.IO) {
            findFullProfile(dao, id)
        }
        // An unknown id leaves the selection and the wizard untouched, but the request is still
        // marked consumed below.
        if (match != null) {
            setSelected(selected, match)
            // Opening a remote closes any wizard in progress, so the panel is what irScreenContent
            // draws.
            setWizard(wizardState, null)
            // Stamps the row with the current time. This moves it to the top of the newest-first
            // list.
            withContext(Dispatchers.IO) { dao.touch(id, System.currentTimeMillis()) }
        }
        onRequestedRemoteConsumed()
    }
    // Keyed on the id rather than the profile object, so a new object with the same id does not
    // notify the caller again.
    LaunchedEffect(selected.value?.id) {
        onActiveRemoteChanged(selected.value)
    }

    // Runs once when the screen first composes. The brand map is set first, then the bundled
    // profiles are loaded on the IO dispatcher.
    LaunchedEffect(Unit) {
        setCatalogBrandsByDevice(catalogBrands, loadBrandsByDevice(catalog))
        setSeeds(builtIn, withContext(Dispatchers.IO) { loadBundledProfiles(context) })
    }

    // Launcher for the system document picker. Its result goes to onImportPicked, which ignores a
    // cancelled pick.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onImportPicked(scope, context, importedLabel, preferredImportDeviceType, error, importPreview, wizardState, uri)
    }
    // Enabled only while a remote is open, so back closes the panel. Otherwise back falls through
    // to outer handlers.
    BackHandler(selected.value != null) { setSelected(selected, null) }
    HubPage {
        // Holders are passed as MutableState so the content and its actions write the very state
        // this function reads.
        irScreenContent(
            transmitter = transmitter,
            open = importLauncher,
            wizard = wizardValue(wizardState),
            universalSwitcher = universalSwitcher,
            onSwitchDevice = onSwitchDevice,
            onOpenVoice = onOpenVoice,
            saved = orderedRemotes,
            selected = selected,
            importDevice = preferredImportDeviceType,
            seeds = builtIn,
            catalogBrands = catalogBrands,
            wizardState = wizardState,
            qrImport = scanner,
            error = error,
            manualOrder = manualMode,
            scope = scope,
            dao = dao,
            editing = editing,
            catalog = catalog,
        )
    }
    // Shown whenever a decoded profile is waiting. Dismissing or tapping Cancel clears it without
    // storing anything.
    qrPreviewValue(importPreview)?.let { profile ->
        AlertDialog(
            onDismissRequest = { setQrPreview(importPreview, null) },
            confirmButton = {
                // The row is stored before the profile is selected, and the preview closes with
                // the selection.
                TextButton(onClick = { addProfileAction(scope, dao, profile, importPreview, selected) }) {
                    Text(stringResource(R.string.save))
                }
            },
            dismissButton = { TextButton(onClick = { setQrPreview(importPreview, null) }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.profile_import_preview)) },
            text = {
                Column {
                    // Shows the profile's name, its brand and how many buttons it holds.
                    Text(stringResource(R.string.profile_preview, profile.name, profile.brand, profile.buttons.size))
                    // Profiles not marked verified get an extra warning line.
                    if (!profile.verified) Text(stringResource(R.string.unverified))
                }
            },
        )
    }
    // The name field is remembered per row id, so opening another row resets the text to that
    // row's current name.
    editingValue(editing)?.let { row ->
        val editName = remember(row.id) { mutableStateOf(row.name) }
        // Delete sits in the dismiss slot. Tapping outside the dialog closes it with no change.
        AlertDialog(
            onDismissRequest = { setEditing(editing, null) },
            // Save is disabled for a blank name; the name is trimmed when stored.
            confirmButton = { renameButton(scope, dao, row, editName, editing) },
            dismissButton = {
                TextButton(onClick = { removeRowAction(scope, dao, row, editing) }) {
                    Text(stringResource(R.string.delete))
                }
            },
            title = { Text(stringResource(R.string.edit_remote)) },
            text = { OutlinedTextField(value = editName.value, onValueChange = { editName.value = it.take(100) }, label = { Text(stringResource(R.string.remote_name)) }) },
        )
    }
}

// Read and write helpers for the screen's remembered state and the callback that starts the remote import.

internal fun catalogBrandsByDeviceValue(state: MutableState<Map<String, List<String>>>): Map<String, List<String>> = state.value
internal fun setCatalogBrandsByDevice(state: MutableState<Map<String, List<String>>>, v: Map<String, List<String>>) { state.value = v }

internal fun seedsValue(state: MutableState<List<RemoteProfile>>): List<RemoteProfile> = state.value
internal fun setSeeds(state: MutableState<List<RemoteProfile>>, v: List<RemoteProfile>) { state.value = v }
internal fun rowsValue(state: State<List<RemoteRow>>): List<RemoteRow> = state.value
internal fun manualOrderValue(state: MutableState<Boolean>): Boolean = state.value
internal fun setManualOrder(state: MutableState<Boolean>, v: Boolean) { state.value = v }
internal fun editingValue(state: MutableState<RemoteRow?>): RemoteRow? = state.value
internal fun setEditing(state: MutableState<RemoteRow?>, v: RemoteRow?) { state.value = v }
internal fun selectedValue(state: MutableState<RemoteProfile?>): RemoteProfile? = state.value
/**
 * Each close path in this file goes through setSelected with null to return to the hub list.
 */
internal fun setSelected(state: MutableState<RemoteProfile?>, v: RemoteProfile?) { state.value = v }
internal fun wizardValue(state: MutableState<RemoteWizard?>): RemoteWizard? = state.value
internal fun setWizard(state: MutableState<RemoteWizard?>, v: RemoteWizard?) { state.value = v }
internal fun qrPreviewValue(state: MutableState<RemoteProfile?>): RemoteProfile? = state.value
internal fun setQrPreview(state: MutableState<RemoteProfile?>, v: RemoteProfile?) { state.value = v }
internal fun errorValue(state: MutableState<Boolean>): Boolean = state.value
internal fun setError(state: MutableState<Boolean>, v: Boolean) { state.value = v }
internal fun importDeviceValue(state: MutableState<String>): String = state.value
internal fun setImportDevice(state: MutableState<String>, v: String) { state.value = v }


/** Called with the document picked for import; starts loading the remote from it unless the picker was cancelled. */
internal fun onImportPicked(
    scope: CoroutineScope,
    context: Context,
    importedRemote: String,
    importDevice: MutableState<String>,
    error: MutableState<Boolean>,
    qrPreview: MutableState<RemoteProfile?>,
    wizardState: MutableState<RemoteWizard?>,
    uri: Uri?
) {
    // A null uri means the picker was cancelled. Nothing is launched, and the error flag stays as
    // it was.
    if (uri != null) {
        // The import runs in the screen's remembered scope, so it is cancelled if the screen
        // leaves composition.
        scope.launch {
            importRemote(context, uri, importedRemote, importDevice, error, qrPreview, wizardState)
        }
    }
}

// Content of the infrared screen: the active remote panel, the setup hints,
// the saved remote list and its sorting and move actions, or the add-remote wizard.
@Composable
internal fun ColumnScope.irScreenContent(
    transmitter: IrTransmitter,
    open: ManagedActivityResultLauncher<Array<String>, Uri?>,
    wizard: RemoteWizard?,
    universalSwitcher: List<SwitcherDevice>,
    onSwitchDevice: (SwitcherDevice) -> Unit,
    onOpenVoice: (() -> Unit)?,
    saved: List<RemoteRow>,
    selected: MutableState<RemoteProfile?>,
    importDevice: MutableState<String>,
    seeds: MutableState<List<RemoteProfile>>,
    catalogBrands: MutableState<Map<String, List<String>>>,
    wizardState: MutableState<RemoteWizard?>,
    qrImport: ManagedActivityResultLauncher<ScanMode, String?>,
    error: MutableState<Boolean>,
    manualOrder: MutableState<Boolean>,
    scope: CoroutineScope,
    dao: RemoteDao,
    editing: MutableState<RemoteRow?>,
    catalog: TvCatalog,
) {
    // An open remote takes over the content: the panel is drawn and the function returns, so
    // neither the hub nor the wizard appears.
    val active = selectedValue(selected)
    if (active != null) {
        TvIrPanel(
            profile = active,
            transmitter = transmitter,
            onClose = { setSelected(selected, null) },
            onImport = { openImportPicker(active, open, importDevice) },
        ) {
            // Device switcher and the optional voice button are drawn inside the panel's trailing
            // content.
            UniversalDeviceSwitcher(universalSwitcher, onSwitchDevice)
            if (onOpenVoice != null) {
                OutlinedButton(
                    onClick = onOpenVoice,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp),
                ) {
                    Text(stringResource(R.string.voice_control_androidtv))
                }
            }
        }
        return
    }
    // With no wizard, the hub is drawn and the function returns before the wizard section at the
    // end.
    if (wizard == null) {
        HubIntro(R.string.infrared, R.string.ir_detail)
        UniversalDeviceSwitcher(universalSwitcher, onSwitchDevice)
        if (onOpenVoice != null) {
            OutlinedButton(
                onClick = onOpenVoice,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp),
            ) {
                Text(stringResource(R.string.voice_control_androidtv))
            }
        }
        // An empty list gets the hero card, a non-empty one a plain Add button. Both start a fresh
        // RemoteWizard from the current seeds and brand map, and both stay disabled until the
        // seeds have loaded.
        if (saved.isEmpty()) {
            HubHero(
                kickerRes = R.string.ir_kicker,
                titleRes = R.string.ir_add_title,
                detailRes = R.string.ir_add_detail,
                actionRes = R.string.add_remote,
                enabled = seedsValue(seeds).isNotEmpty(),
                onAction = { setWizard(wizardState, RemoteWizard(seedsValue(seeds), catalogBrandsByDeviceValue(catalogBrands))) },
            )
        } else {
            Button(
                onClick = { setWizard(wizardState, RemoteWizard(seedsValue(seeds), catalogBrandsByDeviceValue(catalogBrands))) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                enabled = seedsValue(seeds).isNotEmpty(),
            ) {
                Text(stringResource(R.string.add_remote))
            }
        }
        HubSection(R.string.ir_import_options, R.drawable.hub_archive) {
            ActionGrid(
                listOf(
                    R.string.import_profile to {
                        // MIME filter for the picker: JSON, plain text or raw binary files.
                        open.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                    },
                    R.string.import_profile_qr to { qrImport.launch(ScanMode.PROFILE) },
                ),
            )
            // Shown under the import buttons while the error flag is set.
            if (errorValue(error)) {
                HubError(R.string.invalid_profile)
            }
        }
        Text(stringResource(R.string.ir_saved), style = MaterialTheme.typography.titleMedium)
        if (saved.isEmpty()) {
            HubEmpty(R.drawable.hub_infrared, R.string.no_saved_remotes)
        }
        if (saved.isNotEmpty()) {
            // Toggles between newest-first and manual order. The label names the order a tap
            // switches to: in manual mode it offers recent, otherwise manual.
            OutlinedButton(onClick = { setManualOrder(manualOrder, !manualOrderValue(manualOrder)) }) {
                Text(
                    stringResource(
                        if (manualOrderValue(manualOrder)) {
                            R.string.sort_recent
                        } else {
                            R.string.sort_manual
                        },
                    ),
                )
            }
        }
        // One section per row, in the order chosen above.
        saved.forEach { row ->
            val profile = row.profile
            // The device type is decoded from the stored profile only when it changes.
            val deviceType = remember(profile) {
                // A row whose summary decodes to null is labelled as TV.
                row.decodeSummary()?.deviceType ?: "TV"
            }
            HubSection {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Tapping the name opens the remote through selectRowAction.
                    FilledTonalButton(
                        onClick = {
                            selectRowAction(
                                scope = scope,
                                dao = dao,
                                row = row,
                                selected = selected,
                            )
                        },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                    ) {
                        Text("${row.name} · ${UniversalSwitchers.deviceTypeShortLabel(deviceType)}")
                    }
                    // The pencil opens the rename/delete dialog for this row.
                    OutlinedButton(onClick = { editRow(row, editing) }) {
                        Icon(
                            Icons.Outlined.Edit,
                            contentDescription = stringResource(R.string.edit_remote),
                        )
                    }
                }
                // Move actions appear only in manual order, since the newest-first list is
                // re-sorted by lastUsed.
                if (manualOrderValue(manualOrder)) {
                    ActionGrid(
                        listOf(
                            R.string.move_up to {
                                // Each tap launches its own coroutine in the screen scope.
                                scope.launch { moveRowUp(dao, row) }
                            },
                            R.string.move_down to {
                                scope.launch { moveRowDown(dao, row) }
                            },
                        ),
                    )
                }
            }
        }
        return
    }

    // Wizard mode: only the title and the wizard section are drawn.
    HubIntro(R.string.add_remote)
    HubSection {
        wizardSection(
            wizard = wizard,
            transmitter = transmitter,
            catalog = catalog,
            scope = scope,
            dao = dao,
            open = open,
            wizardState = wizardState,
            selected = selected,
            importDevice = importDevice,
        )
    }
}

// Draws the remote setup wizard steps (device, brand, profile, power test, exhausted, finished).
@Composable
internal fun WizardPanel(
    wizard: RemoteWizard,
    transmitter: IrTransmitter,
    catalog: TvCatalog,
    onSave: (RemoteProfile) -> Unit,
    onClose: () -> Unit,
    onImport: (String) -> Unit,
) {
    // revision is bumped after each call that changes the wizard. Because the step is remembered
    // against revision, the bump is what makes a new wizard.step appear. All three holders reset
    // when a different wizard is passed in.
    var revision by remember(wizard) { mutableIntStateOf(0) }
    // Set by a failed catalog lookup, a rejected brand or a failed power send. The power step
    // shows it as an error.
    var failed by remember(wizard) { mutableStateOf(false) }
    // True while a catalog lookup or power test runs. It hides the back control, ignores system
    // back and disables the brand and test buttons.
    var busy by remember(wizard) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The query and the step are re-read whenever the wizard advances.
    var query by remember(wizard, revision) { mutableStateOf("") }
    val step = remember(wizard, revision) { wizard.step }
    // Back from the first step closes the wizard. From any later step it moves the wizard back,
    // clears the error and bumps revision so the earlier step is redrawn.
    val goBack = {
        if (step == RemoteWizard.Step.DEVICE) {
            onClose()
        } else {
            wizard.back()
            failed = false
            revision += 1
        }
    }
    // Back is ignored while busy, so a running lookup or test finishes before the step can change.
    BackHandler(enabled = !busy, onBack = goBack)
    if (!busy) HubBack(onBack = goBack)

    when (step) {
        RemoteWizard.Step.DEVICE -> {
            Text(stringResource(R.string.choose_device), style = MaterialTheme.typography.titleMedium)
            // Device codes without their own label fall back to the choose-device text.
            wizard.devices.forEach { device ->
                val label = when (device) {
                    "AC" -> R.string.device_ac
                    "TV" -> R.string.device_tv
                    "DVD" -> R.string.device_dvd
                    "FAN" -> R.string.fan
                    "AUDIO" -> R.string.device_audio
                    "LIGHT" -> R.string.device_light
                    "SET_TOP_BOX" -> R.string.device_set_top_box
                    "PROJECTOR" -> R.string.device_projector
                    else -> R.string.choose_device
                }
                // Choosing a device bumps revision so the next step and a cleared query are read.
                Button(onClick = {
                    wizard.chooseDevice(device)
                    revision += 1
                }) { Text(stringResource(label)) }
            }
        }
        RemoteWizard.Step.BRAND -> {
            Text(stringResource(R.string.choose_brand), style = MaterialTheme.typography.titleMedium)
            if (wizard.brands.isEmpty()) {
                Text(stringResource(R.string.appliance_import_hint))
            }
            // onImport is called only when importDeviceType returns a value.
            OutlinedButton(onClick = { wizard.importDeviceType()?.let(onImport) }) {
                importLabel()
            }
            OutlinedTextField(
                value = query,
                onValueChange = { query = it.take(100) },
                modifier = Modifier.fillMaxWidth(),
                label = { brandSearchLabel() },
                singleLine = true,
            )
            if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Case-insensitive substring filter. An empty query matches every brand, since every
            // string contains the empty string.
            val brands = wizard.brands.filter { it.contains(query, ignoreCase = true) }
            if (wizard.brands.isNotEmpty()) {
                // Shows the filtered count against the full list, for example 3 of 40.
                Text(
                    stringResource(R.string.catalog_matches_count, brands.size, wizard.brands.size),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            if (brands.isEmpty()) {
                Text(stringResource(R.string.no_catalog_matches))
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Each brand name is its own item key, so names must be unique within the
                    // list.
                    items(brands, key = { it }) { brand ->
                        OutlinedButton(
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy && wizard.step == RemoteWizard.Step.BRAND,
                            onClick = {
                                busy = true
                                failed = false
                                scope.launch {
                                    // The lookup uses the chosen device, or an empty string if
                                    // none is set. A failed lookup flags an error. Otherwise
                                    // chooseBrand decides: Selected and AllBrandsTried just move
                                    // on, and AllCandidatesTried also flags an error.
                                    when (val result = catalog.candidates(wizard.device.orEmpty(), brand)) {
                                        is CatalogRequest.Failure -> failed = true
                                        is CatalogRequest.Success -> {
                                            when (wizard.chooseBrand(brand, result.candidates)) {
                                                RemoteWizard.BrandChoice.Selected -> Unit
                                                RemoteWizard.BrandChoice.AllCandidatesTried -> failed = true
                                                RemoteWizard.BrandChoice.AllBrandsTried -> Unit
                                            }
                                        }
                                    }
                                    // busy is cleared and revision bumped whatever the outcome, so
                                    // the resulting step is read.
                                    busy = false
                                    revision += 1
                                }
                            },
                        ) { Text(brand) }
                    }
                }
            }
        }
        RemoteWizard.Step.PROFILE -> {
            Text(stringResource(R.string.choose_profile), style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = query,
                onValueChange = { query = it.take(100) },
                modifier = Modifier.fillMaxWidth(),
                label = { profileSearchLabel() },
                singleLine = true,
            )
            // withIndex keeps each candidate's position in the full list, so a tap on a filtered
            // row still passes the right index. Example: with query "x" and candidates a, bx, cx,
            // the two buttons pass indexes 1 and 2.
            val visible = wizard.candidates.withIndex().filter {
                it.value.name.contains(query, ignoreCase = true)
            }
            if (wizard.candidates.isNotEmpty()) {
                Text(
                    stringResource(
                        R.string.catalog_matches_count,
                        visible.size,
                        wizard.candidates.size,
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            if (visible.isEmpty()) {
                Text(stringResource(R.string.no_catalog_matches))
            } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The key joins index and id, so candidates sharing an id still get distinct keys.
                // revision bumps only when chooseProfile accepts the index.
                items(visible, key = { "${it.index}:${it.value.id}" }) { item ->
                    OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = {
                        if (wizard.chooseProfile(item.index)) revision += 1
                    }) { Text(item.value.name) }
                }
            }
            }
        }
        RemoteWizard.Step.POWER_TEST -> {
            // wizard.index is zero-based and shown one-based: index 0 of 5 candidates reads as 1
            // of 5.
            Text(stringResource(R.string.power_candidate, wizard.index + 1, wizard.candidates.size))
            val candidate = wizard.candidate
            Text(candidate?.name.orEmpty())
            // Only an explicit false shows the warning; a missing candidate shows nothing.
            if (candidate?.verified == false) Text(stringResource(R.string.unverified))
            Button(
                onClick = {
                    busy = true
                    failed = false
                    scope.launch {
                        // failed is the inverse of sendPower, so any result other than a sent
                        // signal shows the send error.
                        failed = !wizard.sendPower(catalog, transmitter)
                        busy = false
                        revision += 1
                    }
                },
                enabled = !busy,
            ) { testSendLabel() }
            if (failed) HubError(R.string.ir_send_error)
            // Yes/No appear only when the wizard allows confirming and no test is running.
            if (wizard.canConfirm && !busy) {
                Text(stringResource(R.string.did_respond))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Yes passes the confirmed profile to onSave only when respond returns one.
                    Button(onClick = {
                        wizard.respond(true)?.let(onSave)
                    }) { yesLabel() }
                    // No rejects this candidate, clears the error and bumps revision so the next
                    // candidate or step is shown.
                    OutlinedButton(onClick = {
                        wizard.respond(false)
                        failed = false
                        revision += 1
                    }) { noLabel() }
                }
            }
        }
        // No candidate was accepted; the only action left is importing a profile for this device
        // type.
        RemoteWizard.Step.EXHAUSTED -> {
            Text(stringResource(R.string.no_matching_profile))
            OutlinedButton(onClick = { wizard.importDeviceType()?.let(onImport) }) {
                importLabel()
            }
        }
        // Nothing is drawn once the wizard is finished.
        RemoteWizard.Step.FINISHED -> Unit
    }
}

/**
 * Sends the current candidate's POWER button for the wizard's test step, from the catalog's own
 * copy of the profile when it has one. True only when the signal went out; any other result keeps
 * the Yes/No answer blocked.
 */
internal suspend fun RemoteWizard.sendPower(catalog: TvCatalog, transmitter: IrTransmitter): Boolean {
    // With no current candidate, the test returns false without calling test.
    val tried = candidate ?: return false
    val result = withContext(Dispatchers.IO) {
        // The catalog copy is looked up by device type, brand and id, and the candidate itself is
        // used when there is none.
        val full = catalog.findProfile(tried.deviceType, tried.brand, tried.id) ?: tried
        val press = full.press("POWER")
        // A profile without a POWER press counts as UNSUPPORTED rather than being sent.
        if (press == null) SendResult.UNSUPPORTED else PressPlayer(transmitter).play(press, false)
    }
    // The result computed on IO is handed to test, and success is decided by comparing its return
    // value with SENT.
    return test { result } == SendResult.SENT
}

/**
 * Small label composables shared by the wizard steps.
 */
@Composable
private fun importLabel() = Text(stringResource(R.string.import_profile))

@Composable
private fun brandSearchLabel() = Text(stringResource(R.string.filter_brands))

@Composable
private fun profileSearchLabel() = Text(stringResource(R.string.filter_models))

@Composable
private fun testSendLabel() = Text(stringResource(R.string.test_power))

@Composable
private fun yesLabel() = Text(stringResource(R.string.yes))

@Composable
private fun noLabel() = Text(stringResource(R.string.no))
