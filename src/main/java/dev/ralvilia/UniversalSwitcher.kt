/*
 * Renders a device switcher: a header row with a title, then a horizontally scrolling strip with
 * one chip per device. When there are more than three devices, the header also shows an "All"
 * button that opens a modal bottom sheet listing them grouped by kind. Both views report a tap
 * through the caller's onSelect callback. The only local state is showSheet, which the button sets
 * and which a sheet dismiss or a sheet row tap clears. Active devices are filled with the primary
 * container colour in both views.
 */
package dev.ralvilia

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Compact device switcher: a strip of devices, and "All" when there are more than 3. */
// ModalBottomSheet is still experimental in material3.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UniversalDeviceSwitcher(
    devices: List<SwitcherDevice>,
    onSelect: (SwitcherDevice) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list renders nothing, not even the title. Because this return comes before
    // remember, showSheet leaves composition while the list is empty, so if devices return later
    // the sheet starts closed.
    if (devices.isEmpty()) return
    var showSheet by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                stringResource(R.string.switcher_title),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // With three or fewer devices the strip alone is the whole UI. From four up, the
            // button's label is the resource text followed by the count, so five devices give the
            // text plus " (5)".
            if (devices.size > 3) {
                TextButton(onClick = { showSheet = true }, contentPadding = PaddingValues(8.dp, 2.dp)) {
                    Text(stringResource(R.string.switcher_all) + " (${devices.size})")
                }
            }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // Chips are keyed by device.key so each chip keeps its identity when the list changes
            // or reorders. Lazy lists require these keys to be unique, and a duplicate key fails
            // at runtime.
            items(devices, key = { it.key }) { device ->
                AssistChip(
                    onClick = { onSelect(device) },
                    label = { Text(device.name, style = MaterialTheme.typography.labelMedium) },
                    leadingIcon = { HubIcon(UniversalSwitchers.deviceIconRes(device.deviceType)) },
                    colors = AssistChipDefaults.assistChipColors(
                        containerColor = if (device.active) {
                            MaterialTheme.colorScheme.primaryContainer
                        } else {
                            MaterialTheme.colorScheme.surfaceContainerLow
                        },
                    ),
                )
            }
        }
    }

    // The sheet sits outside the Column and is composed only while showSheet is true. Swiping or
    // tapping outside it runs onDismissRequest, which clears the flag.
    if (showSheet) {
        ModalBottomSheet(onDismissRequest = { showSheet = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(20.dp, 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(stringResource(R.string.switcher_all), style = MaterialTheme.typography.titleLarge)
                // mapOf keeps insertion order, so sections always appear in this order: IR, then
                // Wi-Fi TV, then computer. Each list is filtered from the full devices list by its
                // kind, so a device appears under the section matching its kind.
                val sections = mapOf<Int, List<SwitcherDevice>>(
                    R.string.switcher_section_ir to devices.filter { it.kind == SwitcherKind.IR },
                    R.string.switcher_section_wifi_tv to devices.filter { it.kind == SwitcherKind.WIFI_TV },
                    R.string.switcher_section_pc to devices.filter { it.kind == SwitcherKind.COMPUTER },
                )
                sections.forEach { (labelRes, group) ->
                    if (group.isEmpty()) return@forEach
                    Text(
                        stringResource(labelRes),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    group.forEach { device ->
                        Surface(
                            onClick = {
                                showSheet = false
                                onSelect(device)
                            },
                            shape = MaterialTheme.shapes.medium,
                            color = if (device.active) {
                                MaterialTheme.colorScheme.primaryContainer
                            } else {
                                MaterialTheme.colorScheme.surfaceContainerLow
                            },
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                HubIcon(UniversalSwitchers.deviceIconRes(device.deviceType))
                                // A weight of 1f makes this column take all width left over after
                                // the icon, which pushes the online label to the row's end.
                                Column(Modifier.weight(1f)) {
                                    Text(device.name, style = MaterialTheme.typography.titleMedium)
                                    Text(
                                        device.subtitle,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                // The online label shows only for active devices. Inactive ones
                                // are set apart just by their surface colour.
                                if (device.active) {
                                    Text(
                                        stringResource(R.string.switcher_kind_online),
                                        style = MaterialTheme.typography.labelMedium,
                                        color = MaterialTheme.colorScheme.primary,
                                    )
                                }
                            }
                        }
                    }
                }
                // The spacer adds room below the last section inside the scrolling column, on top
                // of the navigation bar padding.
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}
