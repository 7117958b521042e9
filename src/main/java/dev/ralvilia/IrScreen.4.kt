package dev.ralvilia

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.RemoteWizard
import kotlinx.coroutines.launch

// Draws the remote setup wizard steps (device, brand, profile, power test, exhausted, finished).
@Composable
private fun WizardPanel(
    wizard: RemoteWizard,
    transmitter: IrTransmitter,
    catalog: TvCatalog,
    onSave: (RemoteProfile) -> Unit,
    onClose: () -> Unit,
    onImport: (String) -> Unit,
) {
    // The wizard is read as plain values here, so this counter is what makes the screen recompose
    // after a wizard change.
    var revision by remember(wizard) { mutableIntStateOf(0) }
    var failed by remember(wizard) { mutableStateOf(false) }
    var busy by remember(wizard) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // The query and the step are re-read whenever the wizard advances.
    var query by remember(wizard, revision) { mutableStateOf("") }
    // The step is cached per revision, so every wizard call that can change the step must be
    // followed by revision += 1 or the screen keeps drawing the old step.
    val step = remember(wizard, revision) { wizard.step }
    val goBack = {
        if (step == RemoteWizard.Step.DEVICE) {
            onClose()
        } else {
            wizard.back()
            failed = false
            revision += 1
        }
    }
    // Back is disabled while a request runs, so the step cannot change under a coroutine that will
    // write its result afterwards.
    BackHandler(enabled = !busy, onBack = goBack)
    if (!busy) HubBack(onBack = goBack)

    when (step) {
        RemoteWizard.Step.DEVICE -> {
            Text(stringResource(R.string.choose_device), style = MaterialTheme.typography.titleMedium)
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
            // onImport is called only when importWizard returns a value.
            OutlinedButton(onClick = { wizard.importWizard()?.let(onImport) }) {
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
            // Case-insensitive substring match; the count reads as matches of total, for example 3
            // of 40.
            val brands = wizard.brands.filter { it.contains(query, ignoreCase = true) }
            if (wizard.brands.isNotEmpty()) {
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
                    // Brand names serve as lazy-list keys, so they must be distinct.
                    items(brands, key = { it }) { brand ->
                        OutlinedButton(
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !busy && wizard.step == RemoteWizard.Step.BRAND,
                            onClick = {
                                busy = true
                                failed = false
                                scope.launch {
                                    when (val result = catalog.candidates(wizard.device.orEmpty(), brand)) {
                                        is CatalogRequest.Failure -> failed = true
                                        is CatalogRequest.Success -> {
                                            when (wizard.chooseBrand(brand, result.candidates)) {
                                                RemoteWizard.BrandChoice.Selected -> Unit
                                                RemoteWizard.BrandChoice.AllCandidatesTried -> failed = true
                                                // No flag is set here; the revision bump below shows
                                                // whatever step the wizard moved to.
                                                RemoteWizard.BrandChoice.AllBrandsTried -> Unit
                                            }
                                        }
                                    }
                                    // Reached for every outcome, including Failure, so busy always
                                    // clears and the step is re-read.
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
                // Index plus id keeps keys unique even when two candidates share an id.
                items(visible, key = { "${it.index}:${it.value.id}" }) { item ->
                    OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = {
                        if (wizard.chooseProfile(item.index)) revision += 1
                    }) { Text(item.value.name) }
                }
            }
            }
        }
        RemoteWizard.Step.POWER_TEST -> {
            // index is zero-based, so index 0 of 5 candidates shows as 1 of 5.
            Text(stringResource(R.string.power_candidate, wizard.index + 1, wizard.candidates.size))
            val candidate = wizard.candidate
            Text(candidate?.name.orEmpty())
            if (candidate?.verified == false) Text(stringResource(R.string.unverified))
            Button(
                onClick = {
                    busy = true
                    failed = false
                    scope.launch {
                        // Any send that returns false shows the send error below until the next
                        // attempt or answer.
                        failed = !wizard.sendPower(catalog, transmitter)
                        busy = false
                        revision += 1
                    }
                },
                enabled = !busy,
            ) { testSendLabel() }
            if (failed) HubError(R.string.ir_send_error)
            // The answer buttons are hidden during a send, so a reply cannot be given for a
            // candidate still being tested.
            if (wizard.canConfirm && !busy) {
                Text(stringResource(R.string.did_respond))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // No revision bump here; the screen changes only through onSave, and nothing
                    // happens when respond returns null.
                    Button(onClick = {
                        wizard.respond(true)?.let(onSave)
                    }) { yesLabel() }
                    // Clearing failed keeps the previous candidate's send error from showing
                    // against the next one.
                    OutlinedButton(onClick = {
                        wizard.respond(false)
                        failed = false
                        revision += 1
                    }) { noLabel() }
                }
            }
        }
        RemoteWizard.Step.EXHAUSTED -> {
            Text(stringResource(R.string.no_matching_profile))
            OutlinedButton(onClick = { wizard.importWizard()?.let(onImport) }) {
                importLabel()
            }
        }
        RemoteWizard.Step.FINISHED -> Unit
    }
}
