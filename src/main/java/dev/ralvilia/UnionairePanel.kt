/*
 * Shows an air-conditioner remote for one profile and sends the chosen state as a single infrared
 * press. Power, temperature, mode and fan live in Compose state and reset to on, 24, the first
 * mode and the first fan speed whenever profile.id changes. The apply button snapshots them into
 * ArtifySettings, builds a key with UnionaireArtify, looks up the press in the profile and plays
 * it off the main thread. While a send runs, busy disables the controls, and the outcome drives
 * the summary or error shown below.
 */
package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import dev.ralvilia.ir.PressPlayer
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.SendResult
import dev.ralvilia.ir.UnionaireArtify

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun UnionairePanel(profile: RemoteProfile, transmitter: IrTransmitter) {
    var power by remember(profile.id) { mutableStateOf(true) }
    var temperature by remember(profile.id) { mutableIntStateOf(24) }
    var mode by remember(profile.id) { mutableIntStateOf(0) }
    var fan by remember(profile.id) { mutableIntStateOf(0) }
    // Not keyed to the profile, so the last result and summary stay on screen after switching
    // profiles.
    var sent by remember { mutableStateOf<ArtifySettings?>(null) }
    var busy by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<SendResult?>(null) }
    val scope = rememberCoroutineScope()
    val record = LocalActionRecorder.current
    val modes = listOf(R.string.mode_cool, R.string.mode_heat)
    val fans = listOf(R.string.mode_auto, R.string.speed_low, R.string.speed_medium, R.string.speed_high, R.string.ac_turbo)
    Text(stringResource(R.string.ac_unionaire_hint))
    Text(
        stringResource(R.string.ac_send_hint),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Changes are dropped while a send is running, because a switch has no enabled flag here.
    HubSwitchRow(power, { enabled -> if (!busy) power = enabled }, R.string.power)
    // Temperature stays within 20 to 28: at 28 canRaise is false, so the raise button cannot go to
    // 29.
    AirPadTemperature(
        value = temperature,
        canLower = !busy && temperature > 20,
        canRaise = !busy && temperature < 28,
        lower = { temperature-- },
        raise = { temperature++ },
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Cycles through the two modes: 0 to 1, then (1 + 1) % 2 wraps back to 0.
        OutlinedButton(onClick = { mode = (mode + 1) % modes.size }, enabled = !busy) {
            Text(stringResource(modes[mode]))
        }
        // Wraps after the fifth entry: index 4 goes to (4 + 1) % 5 = 0.
        OutlinedButton(onClick = { fan = (fan + 1) % fans.size }, enabled = !busy) {
            Text(stringResource(fans[fan]))
        }
    }
    Button(
        onClick = {
            val settings = ArtifySettings(
                power = power,
                temperature = temperature,
                mode = mode,
                fan = fan,
            )
            val key = UnionaireArtify.key(
                settings.power,
                UnionaireArtify.modes[settings.mode],
                UnionaireArtify.fans[settings.fan],
                settings.temperature,
            )
            scope.launch {
                busy = true
                try {
                    val press = profile.press(key)
                    // When the profile has no press for this key, nothing is transmitted and the
                    // result is UNSUPPORTED.
                    val sendResult = if (press == null) SendResult.UNSUPPORTED else withContext(Dispatchers.IO) {
                        PressPlayer(transmitter).play(press, false)
                    }
                    result = sendResult
                    // Cleared on any other result so an earlier success is not shown as the latest
                    // state.
                    if (sendResult == SendResult.SENT) sent = settings else sent = null
                    record("ir.press", profile.name, sendResult == SendResult.SENT)
                } finally {
                    // Runs even if playing throws, so the controls are re-enabled.
                    busy = false
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
    ) {
        Text(stringResource(R.string.ac_apply))
    }
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    when (result) {
        SendResult.SENT -> sent?.let { settings ->
            Text(stringResource(R.string.ac_last_sent), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(if (settings.power) R.string.on else R.string.off))
            // Temperature, mode and fan are shown only for a power-on send.
            if (settings.power) {
                Text(stringResource(R.string.ac_temperature, settings.temperature))
                Text(stringResource(modes[settings.mode]) + " · " + stringResource(fans[settings.fan]))
            }
        }
        null -> Unit
        else -> HubError(R.string.ir_send_error)
    }
}
