/*
 * Shows a panel of custom commands taken from the model's message stream and lets the user run
 * them. The toggle button opens the panel only after the risk gate grants COMMANDS, then asks for
 * a "cmd.list". Incoming "cmd.list" frames replace the entries, keeping at most 50 objects, and
 * "cmd.result" frames set the shown exit code and output, cut to 2048 characters. Entries flagged
 * confirm are held in pending state, which opens a dialog, and each run goes through the gate
 * again before "cmd.run" is sent.
 */
package dev.ralvilia

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import dev.ralvilia.data.RiskAction
import dev.ralvilia.net.Frame
import dev.ralvilia.net.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

@Composable
fun CustomCommandPanel(model: DesktopViewModel) {
    val gate = LocalRiskGate.current
    var visible by remember { mutableStateOf(false) }
    var entries by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    var pending by remember { mutableStateOf<JsonObject?>(null) }
    var result by remember { mutableStateOf<Pair<Int, String>?>(null) }

    // Keyed on model, so collection restarts for a new model; it keeps running while the panel is
    // hidden, so late frames still update state.
    LaunchedEffect(model) {
        model.messages.collect { frame ->
            when (frame.t) {
                "cmd.list" -> entries = (frame.d["items"] as? JsonArray)
                    ?.mapNotNull { it as? JsonObject }
                    ?.take(50)
                    .orEmpty()
                "cmd.result" -> {
                    // A missing or non-integer exit_code is shown as -1.
                    val code = (frame.d["exit_code"] as? JsonPrimitive)?.intOrNull ?: -1
                    val output = frame.d.text("output")
                    result = code to output.take(2048)
                }
            }
        }
    }

    OutlinedButton(
        onClick = {
            if (visible) {
                // Closing clears the list and the last result; reopening asks the gate again and
                // requests a fresh list.
                visible = false
                entries = emptyList()
                result = null
            } else gate.request(RiskAction.COMMANDS) {
                visible = true
                model.send(Frame.of("cmd.list"))
            }
        },
    ) { Text(stringResource(R.string.custom_commands)) }

    if (visible) {
        // Shows until a list arrives, and also when the list holds no JSON objects.
        if (entries.isEmpty()) Text(stringResource(R.string.no_custom_commands))
        entries.forEach { entry ->
            OutlinedButton(
                onClick = {
                    // Entries flagged "confirm" ask before running
                    if ((entry["confirm"] as? JsonPrimitive)?.booleanOrNull == true) {
                        // Nothing is sent here; the dialog below sends the run with confirm set to
                        // true.
                        pending = entry
                    } else run(gate, model, entry, false)
                },
            ) { Text(entry.text("label")) }
        }
        result?.let { (code, output) ->
            Text(stringResource(R.string.command_exit_code, code))
            Text(output)
        }
    }

    pending?.let { entry ->
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text(stringResource(R.string.custom_commands)) },
            text = { Text(stringResource(R.string.confirm_custom_command, entry.text("label"))) },
            confirmButton = {
                Button(onClick = {
                    pending = null
                    run(gate, model, entry, true)
                }) { Text(stringResource(R.string.confirm)) }
            },
            dismissButton = { TextButton(onClick = { pending = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * Sends the run only if the gate grants COMMANDS, so each run is checked again, not only the
 * opening of the panel.
 */
private fun run(
    gate: RiskGate,
    model: DesktopViewModel,
    entry: JsonObject,
    confirmed: Boolean,
) {
    gate.request(RiskAction.COMMANDS) {
        model.send(
            Frame.of(
                "cmd.run",
                "id" to JsonPrimitive(entry.text("id")),
                "confirm" to JsonPrimitive(confirmed),
            ),
        )
    }
}
