/*
 * Shows a clipboard history panel that opens and closes, and talks to the desktop model through
 * frames. Opening the panel or pressing refresh sends a "clip.history" request with the current
 * search text. A collector on the model's message stream replaces the listed entries each time a
 * "clip.history.data" frame arrives. Each entry has actions to use it, toggle its pin and delete
 * it; the pin and delete frames also carry the current query. Closing the panel clears the list.
 */
package dev.ralvilia

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.net.Frame
import dev.ralvilia.net.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

@Composable
fun ClipboardHistoryPanel(model: DesktopViewModel) {
    var visible by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var entries by remember { mutableStateOf(emptyList<JsonObject>()) }
    // Keyed on model, so collection restarts if the model changes; it keeps running while the
    // panel is hidden, so a data frame can fill entries even then.
    LaunchedEffect(model) {
        model.messages.collect { frame ->
            if (frame.t == "clip.history.data") {
                // A missing or non-array "items" gives an empty list, and non-object elements are
                // dropped before the first 40 are kept; for example, 50 items with 2 non-objects
                // leave 48, cut to 40.
                entries = (frame.d["items"] as? JsonArray)
                    ?.mapNotNull { it as? JsonObject }
                    ?.take(40)
                    .orEmpty()
            }
        }
    }

    OutlinedButton(
        onClick = {
            visible = !visible
            if (visible) request(model, query) else entries = emptyList()
        },
    ) {
        Text(
            stringResource(
                if (visible) R.string.hide_history else R.string.clip_history,
            ),
        )
    }

    if (visible) {
        OutlinedTextField(
            query,
            { query = it.take(200) },
            Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.search)) },
            singleLine = true,
        )
        TextButton(onClick = { request(model, query) }) { Text(stringResource(R.string.refresh)) }
        if (entries.isEmpty()) Text(stringResource(R.string.history_empty))
        entries.forEach { entry ->
            val id = entry.text("id")
            // Counts as pinned only when the value parses as boolean true, so a missing or
            // non-boolean value means unpinned.
            val pinned = (entry["pinned"] as? JsonPrimitive)?.booleanOrNull == true
            val label = if (entry.text("kind") == "image") {
                stringResource(R.string.image_entry)
            } else {
                entry.text("preview")
            }
            Text(label)
            ActionGrid(
                listOf(
                    R.string.use_clip to {
                        model.send(Frame.of("clip.use", "id" to JsonPrimitive(id)))
                    },
                    (if (pinned) R.string.unpin else R.string.pin) to {
                        model.send(
                            Frame.of(
                                "clip.pin",
                                "id" to JsonPrimitive(id),
                                "pinned" to JsonPrimitive(!pinned),
                                "query" to JsonPrimitive(query),
                            ),
                        )
                    },
                    R.string.delete to {
                        model.send(
                            Frame.of(
                                "clip.delete",
                                "id" to JsonPrimitive(id),
                                "query" to JsonPrimitive(query),
                            ),
                        )
                    },
                ),
            )
            Spacer(Modifier.height(4.dp))
        }
    }
}

private fun request(model: DesktopViewModel, query: String) {
    model.send(Frame.of("clip.history", "query" to JsonPrimitive(query)))
}
