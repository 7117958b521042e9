package dev.ralvilia

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

import dev.ralvilia.data.RiskAction
import dev.ralvilia.net.Frame
import dev.ralvilia.net.text

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Lists host programs (`app.list`) and starts one on demand (`app.launch`).
 *  Both requests go through the `COMMANDS` risk gate. The list is only asked
 *  for when the panel is opened; closing it clears the list again. */
@Composable
fun AppLauncherPanel(model: DesktopViewModel) {
    val gate = LocalRiskGate.current
    var present by remember { mutableStateOf(false) }
    var items by remember { mutableStateOf(emptyList<JsonObject>()) }

    // Restarts only when model changes. Each app.list reply replaces the list with at most its
    // first 50 objects, and a missing items field gives an empty list.
    LaunchedEffect(model) { model.messages.collect { frame -> if (frame.t == "app.list") items = (frame.d["items"] as? JsonArray ?: emptyList()).mapNotNull { it as? JsonObject }.take(50) } }

    // Opening waits for gate approval. Closing empties the list, so reopening starts from a fresh
    // request.
    fun toggle() { if (present) { present = false; items = emptyList() } else gate.request(RiskAction.COMMANDS) { present = true; model.send(Frame.of("app.list")) } }

    OutlinedButton(onClick = ::toggle) { Text(stringResource(R.string.launch_apps)) }
    // Also shown while the reply is still pending.
    if (present && items.isEmpty()) Text(stringResource(R.string.no_launch_apps))
    if (present) items.forEach { app ->
        OutlinedButton(onClick = { gate.request(RiskAction.COMMANDS) { model.send(Frame.of("app.launch", "id" to JsonPrimitive(app.text("id")))) } }) { Text(app.text("label")) }
    }
}
