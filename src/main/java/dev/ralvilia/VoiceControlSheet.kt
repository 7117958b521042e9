package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The voice sheet the app root opens from the header's and the screens' voice buttons: the device
 * chips, [VoiceCommandBar] for speech, typed text and sample phrases, and the last dispatch's
 * [notice]. Every command leaves as text through [onSubmit]; the root parses and dispatches it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoiceControlSheet(
    switcherDevices: List<SwitcherDevice>,
    activeVoiceTargetLabel: String?,
    notice: String?,
    onDismiss: () -> Unit,
    onSwitchDevice: (SwitcherDevice) -> Unit,
    onSubmit: (String) -> Unit,
    onOpenScenes: () -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // Scrolls because the bar, its samples and the notice outgrow a short screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(20.dp, 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    stringResource(R.string.voice_sheet_title),
                    style = MaterialTheme.typography.titleLarge,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.voice_close)) }
            }
            UniversalDeviceSwitcher(switcherDevices, onSwitchDevice)
            // The text path replaces onAction: the root parses the text again in handleVoiceSubmit,
            // where blank input gets its own notice.
            VoiceCommandBar(
                onAction = {},
                activeTargetLabel = activeVoiceTargetLabel,
                onOpenMacroTemplates = onOpenScenes,
                onSubmit = onSubmit,
            )
            // The notice stays until the next command replaces it or the sheet is reopened.
            notice?.let {
                Snackbar(Modifier.semantics { liveRegion = LiveRegionMode.Polite }) { Text(it) }
            }
        }
    }
}
