package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.ralvilia.data.RiskAction

@Composable
private fun ColumnScope.wifiControlsChoices(
    power: MutableState<Pair<String, Int>?>,
    gate: RiskGate,
    model: DesktopViewModel,
    message: MutableState<Int?>,
    queuedPower: MutableState<Int?>,
) {
    val choices = listOf(
        "lock" to R.string.lock,
        "sleep" to R.string.sleep,
        "logoff" to R.string.logoff,
        "restart" to R.string.restart,
        "shutdown" to R.string.shutdown,
    )
    // remember(pair) keeps one click lambda per choice across recompositions.
    ActionGrid(choices.map { pair ->
        pair.second to remember(pair) { { power.value = pair } }
    })

    // The dialog stays open while a choice is pending. Dismissing or confirming clears it first.
    power.value?.let { (command, label) ->
        AlertDialog(
            onDismissRequest = { power.value = null },
            confirmButton = {
                FilledTonalButton(onClick = {
                    power.value = null
                    // The command is only sent once the risk gate lets it through.
                    gate.request(RiskAction.POWER) {
                        // The label is stored as the queued power action only when a command was
                        // built and wifiControlsSend reports it was sent; a null command or a
                        // failed send leaves queuedPower unchanged.
                        DesktopCommands.power(command, true)
                            ?.takeIf { wifiControlsSend(model, message, it) }
                            ?.let { queuedPower.value = label }
                    }
                }) { Text(stringResource(label)) }
            },
        )
    }
}
