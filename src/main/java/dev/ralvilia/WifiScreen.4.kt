package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.net.ConnectionState

/**
 * Emits two rows and a button into the caller's column, reading connection and waitingForWake so
 * changes to either recompose this row.
 */
@Composable
private fun ColumnScope.computerRowContent(
    computer: ComputerRow,
    connection: State<ConnectionState>,
    model: DesktopViewModel,
    waitingForWake: State<Boolean>,
    forget: MutableState<ComputerRow?>,
) {
    val stateNow = connection.value
    // True only while connecting to this row's computer; a connection to another peer leaves this
    // row's Connect enabled and its status offline.
    val isConnecting = (stateNow as? ConnectionState.Connecting)?.peer?.id == computer.id

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        HubIcon(R.drawable.hub_computer, tint = MaterialTheme.colorScheme.primary)
        Text(
            text = computer.name,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.weight(1f),
        )
        AirPadStatus(
            if (isConnecting) R.string.connecting else R.string.airpad_offline,
        )
    }
    // Computer row actions: Connect, Wake (only with known MACs), Forget.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Button(
            onClick = { model.connect(computer.id) },
            enabled = !isConnecting,
            modifier = Modifier
                .weight(1f)
                .heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.connect)) }
        // Wake appears only when macs has non-whitespace text, and stays disabled while
        // waitingForWake is true.
        if (computer.macs.isNotBlank()) {
            OutlinedButton(
                onClick = { model.wake(computer) },
                enabled = !waitingForWake.value,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.wake)) }
        }
    }
    // Forget only stores this row in forget; nothing is removed here.
    TextButton(
        onClick = { forget.value = computer },
        modifier = Modifier.heightIn(min = 48.dp),
    ) {
        Text(
            stringResource(R.string.forget_computer),
            color = MaterialTheme.colorScheme.error,
        )
    }
}

/**
 * Removes the computer by id, then clears forget so no row stays selected for forgetting.
 */
private fun forgetComputer(
    model: DesktopViewModel,
    pc: ComputerRow,
    forget: androidx.compose.runtime.MutableState<ComputerRow?>,
) {
    model.forget(pc.id)
    forget.value = null
}
