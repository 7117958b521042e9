/*
 * Shows a button that arms or disarms the desktop's proximity lock through the model's message
 * channel. On launch it asks for the current state and keeps the armed flag in step with each
 * "proximity.state" frame; disarming is sent at once, while arming first needs a confirmation
 * dialog and then risk.verifyChange.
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
import dev.ralvilia.net.Frame
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

@Composable
fun ProximityPanel(model: DesktopViewModel) {
    val risk = LocalRiskGate.current
    var armed by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }

    // Keyed on model, so a new model restarts both the state request and the collection.
    LaunchedEffect(model) {
        model.send(Frame.of("proximity.state"))
        model.messages.collect { f ->
            if (f.t == "proximity.state") {
                // A missing, non-primitive or non-boolean "armed" field counts as disarmed.
                armed = (f.d["armed"] as? JsonPrimitive)?.booleanOrNull ?: false
            }
        }
    }

    // Neither branch sets armed here; the label changes only when a later "proximity.state" frame
    // arrives.
    OutlinedButton(onClick = {
        if (armed) model.send(Frame.of("proximity.arm", "armed" to JsonPrimitive(false))) else confirm = true
    }) { Text(stringResource(if (armed) R.string.disarm_proximity else R.string.arm_proximity)) }

    if (confirm) {
        // The dialog closes before verification starts, and the arm frame is sent only from inside
        // the verifyChange block.
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = { Button(onClick = { confirm = false; risk.verifyChange { model.send(Frame.of("proximity.arm", "armed" to JsonPrimitive(true))) } }) { Text("Arm") } },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Cancel") } },
            title = { Text("Arm proximity lock?") },
            text = { Text("The desktop will lock when this device moves out of range.") },
        )
    }
}
