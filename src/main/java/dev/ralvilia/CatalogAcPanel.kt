/*
 * Draws the control panel for a catalog air-conditioner remote and sends its infrared keys. The
 * analysis is computed from the profile's buttons, and every later section reads from it. The
 * selector state forms a chain: the mode picks the fan list, mode and fan pick the temperature
 * list, and mode, fan, temperature and swing go to findBestPreset to choose one preset button.
 * Every button calls the same fire lambda. It sets a shared busy flag that disables all controls
 * while a send is in progress, and a failed flag that shows an error until a later send succeeds.
 */
package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.PressPlayer
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.SendResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import kotlin.math.abs

/**
 * Panel for catalog AC remotes. Groups the buttons that [CatalogAcParser.analyze]
 * classifies into:
 *
 * 1. **Power and step keys**, sent as they are.
 * 2. **Preset selector**: a mode/fan/temperature/swing picker that resolves to a
 *    single preset button, sent on demand.
 * 3. **Extra keys**, sent as they are.
 *
 * Every key goes through the same [PressPlayer] on the IO dispatcher; a failed
 * send shows an error and each attempt is recorded in the action history.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CatalogAcPanel(profile: RemoteProfile, transmitter: IrTransmitter) {
    // The analysis is rebuilt only when the profile id or its button list changes. Everything else
    // keys on this value, so a new analysis also resets the mode and fan.
    val analysis = remember(profile.id, profile.buttons) { CatalogAcParser.analyze(profile) }
    // A new transmitter gets a new PressPlayer; otherwise the same player is reused across
    // recompositions.
    val player = remember(transmitter) { PressPlayer(transmitter) }
    val scope = rememberCoroutineScope()
    val record = LocalActionRecorder.current

    // Both flags are reset when the profile id changes, so one profile's error does not carry over
    // to another.
    var busy by remember(profile.id) { mutableStateOf(false) }
    var failed by remember(profile.id) { mutableStateOf(false) }

    // If the profile has no press for the given name, nothing happens: busy is not set, no send is
    // made and nothing is recorded.
    val fire: (String) -> Unit = fire@{ buttonName ->
        val press = profile.press(buttonName) ?: return@fire
        // Sending runs on the IO dispatcher. The busy and failed flags are updated on the
        // composition scope before and after the send.
        scope.launch {
            busy = true
            val result = withContext(Dispatchers.IO) { PressSend(player, press).run() }
            // Any result other than SENT counts as a failure. The flag then stays set until a
            // later send returns SENT.
            failed = result != SendResult.SENT
            busy = false
            // Every attempt is recorded with its outcome, after busy has been cleared.
            record("ir.press", profile.name, !failed)
        }
    }

    // Falls back to "COOL" when the analysis lists no modes.
    val initialMode = remember(analysis) { analysis.modes.firstOrNull() ?: "COOL" }
    var mode by remember(profile.id, analysis) { mutableStateOf(initialMode) }
    val fans = remember(analysis, mode) { CatalogAcParser.fansForMode(analysis.presets, mode) }
    // Because this is keyed on mode, changing the mode selects that mode's first fan. It is null
    // when the mode offers no fans.
    var fan by remember(profile.id, analysis, mode) { mutableStateOf(fans.firstOrNull()) }
    // If the stored fan is no longer in the list, the first fan is selected. A null fan is left as
    // it is.
    if (fan != null && fans.isNotEmpty() && fan !in fans) fan = fans.first()
    val temps = remember(analysis, mode, fan) { CatalogAcParser.tempsFor(analysis.presets, mode, fan) }
    // The target starts at 24 and is keyed only on the profile. It therefore keeps its value when
    // the mode or fan changes and is snapped below instead.
    var target by remember(profile.id) { mutableIntStateOf(24) }
    // Snap the target to the nearest temperature the current mode/fan offers.
    LaunchedEffect(temps) {
        if (temps.isNotEmpty() && target !in temps) {
            // For example, with temps [16, 18, 20] and a target of 24, it becomes 20. On a tie,
            // minByOrNull keeps the first match, so [22, 26] with a target of 24 gives 22.
            target = temps.minByOrNull { abs(it - target) } ?: temps.first()
        }
    }
    // Swing is offered only if some preset for the current mode lists SWING among its modifiers.
    val hasSwing = remember(analysis, mode) {
        analysis.presets.any { it.mode == mode && "SWING" in it.modifiers }
    }
    // The swing setting is kept across mode changes. It is passed to findBestPreset even when the
    // switch is hidden.
    var swing by remember(profile.id) { mutableStateOf(false) }

    // The error appears above every section for as long as the last send has failed.
    if (failed) HubError(R.string.ir_send_error)

    if (analysis.powerButtons.isNotEmpty() || analysis.stepButtons.isNotEmpty()) {
        Text(
            stringResource(R.string.catalog_ac_power_controls),
            style = MaterialTheme.typography.titleMedium
        )
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            analysis.powerButtons.forEach { name ->
                val offKind = name.uppercase(Locale.ROOT) in setOf("OFF", "POWER_OFF")
                FilledTonalButton(
                    onClick = { fire(name) },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !busy,
                    colors = if (offKind) ButtonDefaults.filledTonalButtonColors(
                        containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                        contentColor = MaterialTheme.colorScheme.onTertiaryContainer
                    ) else ButtonDefaults.filledTonalButtonColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                ) { Text(CatalogAcParser.formatTokenLabel(name)) }
            }
            analysis.stepButtons.forEach { name ->
                OutlinedButton(
                    onClick = { fire(name) },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !busy
                ) { Text(CatalogAcParser.formatTokenLabel(name)) }
            }
        }
    }

    // The whole selector, including the resolved send button, is shown only when the analysis
    // found presets.
    if (analysis.presets.isNotEmpty()) {
        Text(
            stringResource(R.string.catalog_ac_presets),
            style = MaterialTheme.typography.titleMedium
        )

        if (analysis.modes.isNotEmpty()) {
            Text(
                stringResource(R.string.catalog_ac_mode),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                analysis.modes.forEach { value ->
                    FilterChip(
                        selected = value == mode,
                        onClick = { mode = value },
                        label = { Text(CatalogAcParser.formatTokenLabel(value)) },
                        enabled = !busy
                    )
                }
            }
        }

        if (fans.isNotEmpty()) {
            Text(
                stringResource(R.string.catalog_ac_fan),
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                fans.forEach { value ->
                    FilterChip(
                        selected = value == fan,
                        onClick = { fan = value },
                        label = { Text(CatalogAcParser.formatTokenLabel(value)) },
                        enabled = !busy
                    )
                }
            }
        }

        if (hasSwing) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Switch(
                    checked = swing,
                    onCheckedChange = { swing = it },
                    enabled = !busy
                )
                Text(stringResource(R.string.catalog_ac_swing))
            }
        }

        if (temps.isNotEmpty()) {
            // Until the effect above snaps the target, a target missing from temps shows the first
            // temperature. For example, a target of 24 with temps [16, 18] shows 16.
            val tempIndex = temps.indexOf(target).let { if (it < 0) 0 else it }
            val currentTemp = temps[tempIndex]
            // The down and up arrows are disabled at the ends of the list. Each one steps the
            // target to the neighboring value in temps rather than by one degree.
            val canDown = !busy && tempIndex > 0
            val canUp = !busy && tempIndex < temps.lastIndex
            AirPadTemperature(
                currentTemp,
                canDown,
                canUp,
                { if (tempIndex > 0) target = temps[tempIndex - 1] },
                { if (tempIndex < temps.lastIndex) target = temps[tempIndex + 1] }
            )
        }

        // A temperature is passed only when the current mode and fan offer some temperatures;
        // otherwise null is passed.
        val resolved = CatalogAcParser.findBestPreset(
            analysis.presets,
            mode,
            fan,
            temps.takeIf { it.isNotEmpty() }?.let { target },
            swing
        )
        // The send button appears only when a preset resolves, and its label includes that
        // preset's button name.
        if (resolved != null) {
            Button(
                onClick = { fire(resolved.buttonName) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                enabled = !busy
            ) {
                Text(
                    stringResource(R.string.catalog_ac_send_preset) + " · " +
                        CatalogAcParser.formatTokenLabel(resolved.buttonName)
                )
            }
        }
    }

    // Extra keys are shown and sent as they are, with no state of their own.
    if (analysis.extraButtons.isNotEmpty()) {
        Text(
            stringResource(R.string.catalog_ac_extra_keys),
            style = MaterialTheme.typography.titleMedium
        )
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            analysis.extraButtons.forEach { name ->
                FilledTonalButton(
                    onClick = { fire(name) },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = !busy
                ) { Text(CatalogAcParser.formatTokenLabel(name)) }
            }
        }
    }
}
