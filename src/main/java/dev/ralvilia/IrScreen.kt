package dev.ralvilia

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.RemoteWizard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    val catalog = remember(context) { TvCatalog(context.assets) }
    val catalogBrands = remember { mutableStateOf(emptyMap<String, List<String>>()) }
    val builtIn = remember { mutableStateOf(emptyList<RemoteProfile>()) }
    val dao = remember(context) { RemoteDatabase.get(context).remotes() }
    val saved by remember(dao) { dao.observe() }.collectAsState(emptyList())
    val manualMode = remember { mutableStateOf(false) }
    val editRow = remember { mutableStateOf<RemoteRow?>(null) }
    // Newest first unless the user ordered the remotes by hand.
    val orderedRemotes = if (manualMode.value) saved else {
        saved.sortedByDescending { it.lastUsed }
    }
    var selected by remember { mutableStateOf<RemoteProfile?>(null) }
    var matches by remember { mutableStateOf<RemoteWizard?>(null) }
    var importPreview by remember { mutableStateOf<RemoteProfile?>(null) }
    // A scan that returns nothing, or fails to decode, shows no preview.
    val scanner = rememberLauncherForActivityResult(RemoteScanContract()) { raw ->
        if (raw != null) importPreview = ProfileCodec.decode(raw).getOrNull()
    }
    var lastResult by remember { mutableStateOf(false) }
    val preferredImportDeviceType = remember { mutableStateOf("TV") }

    LaunchedEffect(openRecent) {
        if (openRecent) {
            selected = withContext(Dispatchers.IO) {
                // Falls back to the first stored row when no remote has a last-used entry. A row
                // that fails to decode yields null, not an error.
                dao.lastUsed()?.let(ProfileCodec::decode)?.getOrNull()
                    ?: dao.getAll().firstOrNull()?.let(ProfileCodec::decode)?.getOrNull()
            }
            // Called even when nothing was found, so the open-recent request is cleared either
            // way.
            opened()
        }
    }
    LaunchedEffect(requestedRemoteId) {
        val id = requestedRemoteId ?: return@LaunchedEffect
        val match = withContext(Dispatchers.IO) {
            dao.getById(id)?.let { ProfileCodec.decode(it).getOrNull() }
        }
        if (match != null) {
            selected = match
            matches = null
            // The request counts as a use only when a remote actually opened.
            withContext(Dispatchers.IO) { dao.touch(id, System.currentTimeMillis()) }
        }
        // Consumed whether or not the id matched, so an unknown id is not retried on the next
        // composition.
        onRequestedRemoteConsumed()
    }
    // Keyed on the id, so the callback fires when the selected remote changes, not on every
    // recomposition.
    LaunchedEffect(selected?.id) {
        onActiveRemoteChanged(selected)
    }

    LaunchedEffect(Unit) {
        catalogBrands.value = withContext(Dispatchers.IO) { catalog.brandsByDevice() }
        builtIn.value = withContext(Dispatchers.IO) { builtInProfiles(context) }
    }

    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            runCatching {
                val wizard = withContext(Dispatchers.IO) {
                    // A null stream throws here; runCatching turns that, or any parse failure,
                    // into lastResult = false.
                    val text = context.contentResolver.openInputStream(uri)!!.use { it.readBytes().toString(Charsets.UTF_8) }
                    // Uses the imported label when the URI has no last path segment.
                    importRemoteFile(uri.lastPathSegment ?: importedLabel, text, preferredImportDeviceType.value)
                }
                val exact = wizard.exactMatch
                // An exact match goes straight to the save preview. Otherwise the wizard sheet
                // lets the user pick among candidates.
                if (exact != null) importPreview = exact else matches = wizard
                lastResult = true
            }.onFailure { lastResult = false }
        }
    }
    val wizard = matches
    // Back is intercepted only while a remote is open, and returns to the library.
    BackHandler(selected != null) { selected = null }
    HubPage { Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // While a wizard is pending it replaces the whole library view.
        if (wizard != null) RemoteWizardSheet(
            wizard = wizard,
            brandsByDevice = catalogBrands.value,
            models = catalog::modelsForType,
            onCancel = { matches = null },
            onPreview = { profile -> matches = null; selected = profile },
        )
        else
            Blueprint(
                transmitter,
                universalSwitcher,
                onSwitchDevice,
                onOpenVoice,
                manualMode.value,
                selected,
                {
                    selected = null
                },
            )
            {
            ConnectionBanner(transmitter)
            Text(stringResource(R.string.selected_transmitter, transmitter.transmitterLabel))
            val active = selected
            // Reordering writes lastUsed as 1..n over the reversed list, so the first id gets the
            // largest value. For [a, b, c]: c=1, b=2, a=3. Opening a remote stores the current
            // time instead, which sorts it above every hand-ordered one.
            RemoteLibrary(
                saved = orderedRemotes,
                active = active?.name,
                preferredImportDeviceType = preferredImportDeviceType.value,
                onPreferredImportDeviceTypeChange = { preferredImportDeviceType.value = it },
                builtIn = builtIn.value,
                onImport = { importLauncher.launch(arrayOf("*/*")) },
                onScan = { scanner.launch(Unit) },
                onOpen = { row ->
                    selected = ProfileCodec.decode(row).getOrNull(); scope.launch { dao.touch(row.id, System.currentTimeMillis()) }
                },
                onDelete = { row -> scope.launch { dao.delete(row) } },
                onRename = { row -> editRow.value = row },
                orderExpanded = manualMode.value,
                onOrderExpandedChange = { manualMode.value = it },
                onReorder = { encoded ->
                    scope.launch { encoded.reversed().forEachIndexed { index, id -> dao.touch(id, index + 1L) } }
                },
            )
            if (active != null) {
                val current = active
                KekribsRemote(transmitter, current)
            }
            if (lastResult) StatusBadge(stringResource(R.string.ready), StatusState.Ready)
        } }
    }
    importPreview?.let { profile ->
        AlertDialog(
            onDismissRequest = { importPreview = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        withContext(Dispatchers.IO) {
                            // The row is stored before the profile is selected. The dialog stays
                            // up until the write finishes.
                            dao.upsert(profile.toRow())
                        }
                        selected = profile
                        importPreview = null
                    }
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = { TextButton(onClick = { importPreview = null }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.import_preview_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.profile_preview, profile.name, profile.brand, profile.buttons.size))
                    if (!profile.verified) Text(stringResource(R.string.unverified))
                }
            },
        )
    }
    editRow.value?.let { row ->
        val editName = remember(row.id) { mutableStateOf(row.name) }
        AlertDialog(
            onDismissRequest = { editRow.value = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The name is trimmed and capped at 100 characters. A blank entry keeps
                        // the old name rather than saving an empty one.
                        dao.rename(row.id, editName.value.trim().take(100).ifBlank { row.name })
                        editRow.value = null
                    }
                }) { Text(stringResource(R.string.save)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    scope.launch {
                        // Delete is offered from the rename dialog as well. It removes the row
                        // immediately, with no further confirmation.
                        dao.delete(row)
                        editRow.value = null
                    }
                }) { Text(stringResource(R.string.delete)) }
            },
            title = { Text(stringResource(R.string.rename_remote)) },
            text = { OutlinedTextField(value = editName.value, onValueChange = { editName.value = it.take(100) }, label = { Text(stringResource(R.string.remote_name)) }) },
        )
    }
}
