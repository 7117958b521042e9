/*
 * Renders the risk protection settings: a title, a notice when the device has no lock, and one
 * labelled switch per protectable action. The RiskGate from LocalRiskGate decides availability and
 * confirms changes, while the caller owns the selected set and stores each change through save.
 */
package dev.ralvilia

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import dev.ralvilia.data.RiskAction

/**
 * Top-level delegate, so the app shares one preferences store named risk.
 */
internal val Context.riskSettings by preferencesDataStore("risk")
internal val protectedActionsKey = stringSetPreferencesKey("protected")

/**
 * Reading this without a provider above it in the composition throws, so the panel needs a
 * RiskGate supplied from outside.
 */
val LocalRiskGate = staticCompositionLocalOf<RiskGate> { error("RiskGate is not available") }

@Composable
fun RiskSettingsPanel(selected: Set<RiskAction>, save: (RiskAction, Boolean) -> Unit) {
    val gate = LocalRiskGate.current
    // When this is false, every switch below is unchecked and disabled.
    val available = gate.available()
    Text(stringResource(R.string.risk_settings), style = MaterialTheme.typography.titleMedium)
    if (!available) Text(stringResource(R.string.no_device_lock))
    // mapOf keeps insertion order, so rows appear as listed.
    mapOf(
        RiskAction.POWER to R.string.power,
        RiskAction.SCENES to R.string.protect_scenes,
        RiskAction.FILES to R.string.protect_files,
        RiskAction.COMMANDS to R.string.protect_commands,
        RiskAction.SCREENSHOT to R.string.protect_screenshot,
        RiskAction.NOTIFICATIONS to R.string.protect_notifications,
    ).forEach { (action, label) ->
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These actions are always protected and cannot be switched off
            val fixed = action in setOf(RiskAction.COMMANDS, RiskAction.SCREENSHOT, RiskAction.NOTIFICATIONS)
            // A fixed action shows checked whenever the gate is available, even if it is missing
            // from selected. For example, SCREENSHOT with an empty selected set is on but
            // disabled.
            Switch(
                checked = available && (fixed || action in selected),
                enabled = available && action !in setOf(RiskAction.COMMANDS, RiskAction.SCREENSHOT, RiskAction.NOTIFICATIONS),
                modifier = Modifier.controlLabel(stringResource(label)),
                // Turning protection off needs a successful device check first
                onCheckedChange = { on -> if (on) save(action, true) else gate.verifyChange { save(action, false) } },
            )
            // The row aligns to the top, so this padding lines the label up with the switch.
            Text(stringResource(label), Modifier.padding(top = 12.dp))
        }
    }
}
