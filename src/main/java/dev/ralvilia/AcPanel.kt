/*
 * Lets the user build an LG air-conditioner state on screen and sends it over IR only when the
 * apply button is pressed. Switches, temperature steps and cycling buttons edit a local draft.
 * Applying launches a coroutine that calls the remote's send off the main thread, then stores the
 * remote's last sent state for display, sets the failure flag and records the action. While busy
 * is set, every control is disabled. Changing the profile id resets the draft and the last-sent
 * state.
 */
package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.ralvilia.ir.AcFan
import dev.ralvilia.ir.AcMode
import dev.ralvilia.ir.AcState
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.LgAc
import dev.ralvilia.ir.LgAcRemote
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.SendResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AcPanel(profile: RemoteProfile, transmitter: IrTransmitter) {
    // The remote is rebuilt whenever the profile id or the transmitter changes, so it never
    // outlives the profile it was made for.
    val remote = remember(profile.id, transmitter) { LgAcRemote(transmitter) }
    // Keyed on the profile id, so switching profiles discards edits and starts again with power on
    // in COOL mode.
    var draft by remember(profile.id) { mutableStateOf(AcState(power = true, mode = AcMode.COOL)) }
    // Stays null until a send finishes, and the last-sent section below is hidden while it is
    // null.
    var sent by remember(profile.id) { mutableStateOf<AcState?>(null) }
    // Not keyed on the profile, so an error is cleared only by the outcome of the next send.
    var failed by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val record = LocalActionRecorder.current
    // Indexed by AcMode ordinal, so its order and length must match AcMode's entries.
    val modes = listOf(
        R.string.mode_auto, R.string.mode_cool, R.string.mode_heat,
        R.string.mode_dry, R.string.fan,
    )
    // Indexed by AcFan ordinal, so its order and length must match AcFan's entries.
    val speeds = listOf(
        R.string.mode_auto, R.string.speed_low, R.string.speed_medium, R.string.speed_high,
    )

    Text(stringResource(R.string.ac_lg_hint))
    Text(
        stringResource(R.string.ac_send_hint),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Switch(
            checked = draft.power,
            onCheckedChange = { draft = draft.copy(power = it) },
            modifier = Modifier.controlLabel(
                stringResource(R.string.power),
            ),
            enabled = !busy,
        )
        Text(stringResource(R.string.power))
        Switch(
            checked = draft.swing,
            onCheckedChange = { draft = draft.copy(swing = it) },
            modifier = Modifier.controlLabel(
                stringResource(R.string.swing),
            ),
            enabled = !busy,
        )
        Text(stringResource(R.string.swing))
    }

    // Temperature is locked in FAN and DRY modes. The 18 and 30 guards stop each one-degree step
    // at the ends, so 18 disables lower and 30 disables raise.
    val canAdjustTemp = !busy && draft.mode !in listOf(AcMode.FAN, AcMode.DRY)
    AirPadTemperature(
        value = draft.temperature,
        canLower = canAdjustTemp && draft.temperature > 18,
        canRaise = canAdjustTemp && draft.temperature < 30,
        lower = { draft = draft.copy(temperature = draft.temperature - 1) },
        raise = { draft = draft.copy(temperature = draft.temperature + 1) },
    )

    Text(
        stringResource(modes[draft.mode.ordinal]),
    )
    Text(
        stringResource(speeds[draft.fan.ordinal]),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Steps to the next mode and wraps from the last entry back to the first. The result is
        // passed through LgAc.effective before it is stored, so the draft holds whatever that
        // returns.
        OutlinedButton(
            onClick = {
                val next = AcMode.entries[
                    (draft.mode.ordinal + 1) % AcMode.entries.size
                ]
                draft = LgAc.effective(draft.copy(mode = next))
            },
            enabled = !busy,
        ) { Text(stringResource(R.string.mode)) }
        // Fan speed cannot be cycled in DRY mode.
        OutlinedButton(
            onClick = {
                draft = draft.copy(
                    fan = AcFan.entries[
                        (draft.fan.ordinal + 1) % AcFan.entries.size
                    ],
                )
            },
            enabled = !busy && draft.mode != AcMode.DRY,
        ) { Text(stringResource(R.string.fan)) }
        // Adds 30 minutes modulo 750, so the timer runs 0, 30 and so on up to 720, then 720 + 30 =
        // 750 wraps to 0.
        OutlinedButton(
            onClick = {
                draft = draft.copy(timerMinutes = (draft.timerMinutes + 30) % 750)
            },
            enabled = !busy,
        ) { Text(stringResource(R.string.timer)) }
    }
    Text(stringResource(R.string.timer_value, draft.timerMinutes))
    Text(
        stringResource(R.string.ac_timer_hint),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Button(
        onClick = {
            val state = draft
            scope.launch {
                busy = true
                // The blocking IR send runs on the IO dispatcher, and the state writes that follow
                // run back in the composition's scope.
                val result = withContext(Dispatchers.IO) { remote.send(state) }
                // Reads what the remote reports it sent rather than the local snapshot.
                sent = remote.lastSent
                // Any result other than SENT counts as a failure.
                failed = result != SendResult.SENT
                busy = false
                // Logged after busy is cleared, with success taken from the failure flag just
                // computed.
                record("ir.press", profile.name, !failed)
            }
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.ac_apply)) }
    if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    if (failed) HubError(R.string.ir_send_error)
    sent?.let { state ->
        Text(
            stringResource(R.string.ac_last_sent),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(stringResource(if (state.power) R.string.on else R.string.off))
        // Temperature, mode, fan and timer are shown only when the sent state has power on.
        if (state.power) {
            Text(
                stringResource(
                    R.string.ac_temperature,
                    state.temperature,
                ),
            )
            Text(
                "${stringResource(modes[state.mode.ordinal])} · " +
                    stringResource(speeds[state.fan.ordinal]),
            )
            Text(stringResource(R.string.timer_value, state.timerMinutes))
        }
    }
}
