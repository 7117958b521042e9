package dev.ralvilia

// The card is the Scenes tab's macro templates section.

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.data.MacroDevices
import dev.ralvilia.data.MacroTemplates
import dev.ralvilia.data.Scene

/**
 * Lists every macro template built against devices, with an add button per template. The modifier
 * applies to the inner list column, not the whole section.
 */
@Composable
fun MacroTemplatesCard(
    devices: MacroDevices,
    onSaveScene: (Scene) -> Unit,
    modifier: Modifier = Modifier,
    savedSceneIds: Set<String> = emptySet(),
) {
    HubSection(
        titleRes = R.string.voice_macros_title,
        iconRes = R.drawable.hub_scenes,
    ) {
        Text(
            text = stringResource(R.string.voice_macros_detail),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            MacroTemplates.all.forEach { template ->
                val scene = remember(template.kind, devices) { template.build(devices) }
                val alreadySaved = scene.id in savedSceneIds
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surfaceContainerLow,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            Text(
                                text = scene.name,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            Text(
                                text = template.summary,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            Text(
                                text = pluralStringResource(
                                    R.plurals.voice_macro_steps_count,
                                    scene.steps.size,
                                    scene.steps.size,
                                ),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                        FilledTonalButton(
                            onClick = { onSaveScene(scene) },
                            modifier = Modifier.heightIn(min = 48.dp),
                            enabled = !alreadySaved,
                        ) {
                            Text(
                                text = stringResource(
                                    if (alreadySaved) {
                                        R.string.voice_macro_added
                                    } else {
                                        R.string.voice_macro_add
                                    },
                                ),
                            )
                        }
                    }
                }
            }
        }
    }
}
