package dev.ralvilia

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.RemoteWizard
import kotlinx.coroutines.CoroutineScope

// Content of the infrared screen: the active remote panel, the setup hints,
// the saved remote list and its sorting and move actions, or the add-remote wizard.
@Composable
internal fun ColumnScope.irScreenContent(
    transmitter: IrTransmitter,
    open: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Uri?>,
    wizard: dev.ralvilia.ir.RemoteWizard?,
    universalSwitcher: List<UniversalDeviceEntity>,
    onSwitchDevice: (String?) -> Unit,
    onOpenVoice: (() -> Unit)?,
    saved: List<RemoteRow>,
    selected: MutableState<RemoteProfile?>,
    importDevice: MutableState<String?>,
    seeds: MutableState<List<RemoteProfile>>,
    catalogBrands: MutableState<Map<String, List<String>>>,
    candidates: MutableState<RemoteWizard?>,
    qrImport: androidx.activity.compose.ManagedActivityResultLauncher<ScanMode, String?>,
    error: MutableState<Boolean>,
    manualOrder: MutableState<Boolean>,
    scope: CoroutineScope,
    dao: RemoteDao,
    editing: MutableState<RemoteRow?>,
    catalog: TvCatalog,
) {
    // With an active profile, only its panel is shown. The early return keeps the saved list and
    // the wizard from rendering under it.
    val active = selectedProfile(selected)
    if (active != null) {
        TvIrPanel(
            profile = active,
            transmitter = transmitter,
            onBack = { setSelected(selected, null) },
            onOpenRemote = { startActiveRemote(active, open, importDevice) },
        ) {
            // The switcher and voice button are passed as extra content to the panel, so they stay
            // reachable while a remote is open.
            UniversalDeviceSwitcher(universalSwitcher, onSwitchDevice)
            if (onOpenVoice != null) {
                OutlinedButton(
                    onClick = onOpenVoice,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 44.dp),
                ) {
                    Text(stringResource(dev.ralvilia.R.string.voice_control_androidtv))
                }
            }
        }
        return
    }
    // With no wizard open, the saved-remote list is shown. Otherwise execution falls through to
    // the wizard section below.
    if (wizard == null) {
        HubIntro(dev.ralvilia.R.string.infrared, dev.ralvilia.R.string.ir_detail)
        UniversalDeviceSwitcher(universalSwitcher, onSwitchDevice)
        if (onOpenVoice != null) {
            OutlinedButton(
                onClick = onOpenVoice,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 44.dp),
            ) {
                Text(stringResource(dev.ralvilia.R.string.voice_control_androidtv))
            }
        }
        // With no saved remotes, adding is offered as the hero card; otherwise as a plain button.
        // Both build the wizard from the same seeds and catalog brands, and both are disabled
        // while there are no seeds.
        if (saved.isEmpty()) {
            HubHero(
                kickerRes = dev.ralvilia.R.string.ir_kicker,
                titleRes = dev.ralvilia.R.string.ir_add_title,
                detailRes = dev.ralvilia.R.string.ir_add_detail,
                actionRes = dev.ralvilia.R.string.add_remote,
                enabled = seeds(seeds).isNotEmpty(),
                onAction = { setCandidates(candidates, RemoteWizard(seeds(seeds), catalogBrandsByDevice(catalogBrands))) },
            )
        } else {
            Button(
                onClick = { setCandidates(candidates, RemoteWizard(seeds(seeds), catalogBrandsByDevice(catalogBrands))) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                enabled = seeds(seeds).isNotEmpty(),
            ) {
                Text(stringResource(dev.ralvilia.R.string.add_remote))
            }
        }
        HubSection(dev.ralvilia.R.string.ir_import_options, dev.ralvilia.R.drawable.hub_archive) {
            ActionGrid(
                listOf(
                    dev.ralvilia.R.string.import_profile to {
                        // The picker accepts JSON, plain text and generic binary, so profile files
                        // with an unhelpful MIME type can still be chosen.
                        open.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
                    },
                    dev.ralvilia.R.string.import_profile_qr to { qrImport.launch(ScanMode.PROFILE) },
                ),
            )
            // The invalid-profile message sits inside the import section, next to the actions that
            // can cause it.
            if (hasError(error)) {
                HubError(dev.ralvilia.R.string.invalid_profile)
            }
        }
        Text(stringResource(dev.ralvilia.R.string.ir_saved), style = MaterialTheme.typography.titleMedium)
        if (saved.isEmpty()) {
            HubEmpty(dev.ralvilia.R.drawable.hub_infrared, dev.ralvilia.R.string.no_saved_remotes)
        }
        if (saved.isNotEmpty()) {
            // The label names the mode a tap switches to, so manual order shows the recent-sort
            // label and vice versa.
            OutlinedButton(onClick = { setManualOrder(manualOrder, !manualOrder(manualOrder)) }) {
                Text(
                    stringResource(
                        if (manualOrder(manualOrder)) {
                            dev.ralvilia.R.string.sort_recent
                        } else {
                            dev.ralvilia.R.string.sort_manual
                        },
                    ),
                )
            }
        }
        saved.forEach { row ->
            val profile = row.profile
            // The device type is decoded from the stored profile only when it changes.
            val deviceType = remember(profile) {
                // A row whose summary cannot be decoded is labelled as a TV, so every row still
                // gets a device type.
                row.decodeSummary()?.deviceType ?: "TV"
            }
            HubSection {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    FilledTonalButton(
                        onClick = {
                            selectRemote(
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
                        // The button label joins the remote's name and the short label for its
                        // decoded device type.
                        Text("${row.name} · ${UniversalSwitchers.deviceTypeShortLabel(deviceType)}")
                    }
                    OutlinedButton(onClick = { editRemote(row, editing) }) {
                        Icon(
                            Icons.Outlined.Edit,
                            contentDescription = stringResource(dev.ralvilia.R.string.edit_remote),
                        )
                    }
                }
                // Move up and down only apply to manual order, so they are hidden while sorting by
                // recent use.
                if (manualOrder(manualOrder)) {
                    ActionGrid(
                        listOf(
                            dev.ralvilia.R.string.move_up to {
                                moveRemoteUp(scope, dao, row)
                            },
                            dev.ralvilia.R.string.move_down to {
                                moveRemoteDown(scope, dao, row)
                            },
                        ),
                    )
                }
            }
        }
        // The return keeps the add-remote wizard from rendering below the list.
        return
    }

    HubIntro(dev.ralvilia.R.string.add_remote)
    HubSection {
        wizardSection(
            wizard = wizard,
            transmitter = transmitter,
            catalog = catalog,
            scope = scope,
            dao = dao,
            open = open,
            candidates = candidates,
            selected = selected,
            importDevice = importDevice,
        )
    }
}
