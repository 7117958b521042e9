/*
 * Shows a panel that opens and closes, where the user picks a conferencing app with chips and then
 * taps a meeting command. Normally a tap sends the stored key combo for that app and command
 * through the view model. If no combo is stored, or it no longer parses, it sends a "meeting.cmd"
 * frame instead. In settings mode the same tap opens a dialog that edits that combo. Combos are
 * strings in a preferences DataStore under keys like "zoom/mute_mic", read back as a flow and
 * written when the dialog saves.
 */
package dev.ralvilia

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.ralvilia.hid.UsKeymap
import dev.ralvilia.net.Frame
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

private val Context.meetingPrefs by preferencesDataStore("meetings")

private val apps = listOf("zoom" to R.string.zoom, "teams" to R.string.teams, "meet" to R.string.meet, "generic" to R.string.generic)
private val commands = listOf(
    "mute_mic" to R.string.mute_mic,
    "toggle_camera" to R.string.toggle_camera,
    "leave" to R.string.leave_meeting,
    "raise_hand" to R.string.raise_hand,
)
/**
 * Words accepted in a combo, besides UsKeymap.special names and single printable characters.
 */
private val modifiers = setOf("ctrl", "shift", "alt", "cmd", "win", "space")

// Parses a '+'-separated key combination; null if it is not a valid combo.
private fun parseKeys(value: String): List<String>? {
    // Lowercases and trims each part, so " Ctrl + C " becomes ["ctrl", "c"].
    val keys = value.lowercase().split('+').map(String::trim)
    return keys.takeIf {
        // Accepts 1 to 6 distinct parts, so "ctrl+c+c" is rejected. The range '!'..'~' excludes
        // the space character, so space must be written as the word "space".
        it.size in 1..6 && it.distinct().size == it.size &&
            it.all { k -> k in modifiers || k in UsKeymap.special || (k.length == 1 && k[0] in '!'..'~') }
    }
}

@Composable
fun MeetingPanel(model: DesktopViewModel, settings: Boolean = false) {
    val prefs = LocalContext.current.applicationContext.meetingPrefs
    // Keyed on prefs so the flow is not rebuilt on every recomposition. The map is empty until the
    // first read, so early taps fall back to meeting.cmd.
    val configured by remember(prefs) { prefs.data.map { it.asMap().mapKeys { (k) -> k.name } } }
        .collectAsState(emptyMap())
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var app by remember { mutableStateOf("zoom") }
    // Holds the "app/command" preference key being edited; while it is non-null the dialog is
    // shown.
    var editing by remember { mutableStateOf<String?>(null) }
    var shortcut by remember { mutableStateOf("") }
    OutlinedButton({ open = !open }) { Text(stringResource(if (settings) R.string.meeting_shortcuts else R.string.meeting_controls)) }
    if (open) {
        Text(stringResource(R.string.meeting_focus))
        apps.chunked(2).forEach {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for ((id, label) in it) {
                    FilterChip(app == id, { app = id }, { Text(stringResource(label)) }, modifier = Modifier.heightIn(min = 48.dp))
                }
            }
        }
        ActionGrid(commands.map { (id, label) -> label to {
            val key = "$app/$id"
            if (settings) {
                // Starts the field with the stored combo, or empty when none is stored or the
                // value is not a string.
                shortcut = (configured[key] as? String).orEmpty()
                editing = key
            } else {
                // The stored value is checked again on every tap.
                val keys = (configured[key] as? String)?.let(::parseKeys)
                if (keys != null) {
                    model.send(DesktopCommands.combo(*keys.toTypedArray()))
                } else {
                    model.send(Frame.of("meeting.cmd", "app" to JsonPrimitive(app), "cmd" to JsonPrimitive(id)))
                }
            }
        } })
    }
    // Save is enabled only for blank text or a valid combo. Blank text turns into a null value,
    // which removes the preference. Valid text is stored in normalized form, so "Ctrl + Shift+M"
    // is saved as "ctrl+shift+m". The dialog closes at once while the write runs in the
    // composition's scope.
    editing?.let { key -> AlertDialog({ editing = null }, { TextButton(enabled = shortcut.isBlank() || parseKeys(shortcut) != null, onClick = {
        parseKeys(shortcut)?.joinToString("+").let { value -> scope.launch { prefs.edit { settings ->
            val prefKey = stringPreferencesKey(key)
            if (value == null) settings.remove(prefKey) else settings[prefKey] = value
        } } }
        editing = null
    }) { Icon(Icons.Default.Check, stringResource(R.string.save)) } }, dismissButton = { TextButton({ editing = null }) { Icon(Icons.Default.Close, stringResource(R.string.cancel)) } },
        title = { Text(stringResource(R.string.meeting_shortcuts)) },
        text = { OutlinedTextField(shortcut, { shortcut = it.take(120) }, label = { Text(stringResource(R.string.shortcut_input)) }, singleLine = true) }) }
}
