/*
 * Turns a text field into a remote keyboard that sends typed text to a desktop through the
 * supplied send callback. In automatic mode each settled edit is diffed against the last text the
 * desktop accepted, and only that difference is sent. In manual mode the whole field is sent on
 * demand and then cleared. Special keys first flush pending text, then send the key, and any
 * failed send raises an error banner until a later commit succeeds.
 */
package dev.ralvilia

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.ralvilia.net.Frame
import dev.ralvilia.net.TypingEdits

@Composable
internal fun RemoteKeyboard(
    liveSupported: Boolean,
    resetKey: Int = 0,
    send: (Frame) -> Boolean,
) {
    // Not keyed, so the mode is taken from liveSupported only on first composition.
    var automatic by remember { mutableStateOf(liveSupported) }
    // Keyed on resetKey, so changing it discards the field and the sent baseline.
    var value by remember(resetKey) { mutableStateOf(TextFieldValue("")) }
    var sent by remember(resetKey) { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Clear the field and the sent boundary when the app stops.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                value = TextFieldValue("")
                sent = ""
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Returns false without sending while an IME composition is open, so partial input never
    // reaches the desktop.
    fun commit(next: TextFieldValue): Boolean {
        if (next.composition != null) return false
        if (automatic) {
            val edit = runCatching { TypingEdits.between(sent, next.text) }.getOrElse {
                failed = true
                return false
            }
            // An edit that removes nothing and adds nothing counts as success with no frame sent.
            if (edit.remove == 0 && edit.text.isEmpty()) return true
            if (!send(edit.frame())) { failed = true; return false }
            // The baseline advances only after a successful send, so the next diff starts from
            // what the desktop accepted.
            sent = next.text
        } else if (next.text.isNotEmpty()) {
            if (!send(DesktopCommands.text(next.text))) { failed = true; return false }
            // The field is cleared only after a successful send, so the text stays for a retry.
            value = TextFieldValue("")
        }
        failed = false
        return true
    }

    fun special(key: String) {
        // Composition is dropped so pending text is flushed before the key; the baseline then
        // restarts from empty.
        if (commit(TextFieldValue(value.text)) && send(DesktopCommands.key(key))) {
            value = TextFieldValue("")
            sent = ""
        } else {
            failed = true
        }
    }

    Text(stringResource(R.string.live_keyboard_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
    if (liveSupported) HubSwitchRow(automatic, label = R.string.keyboard_automatic, onCheckedChange = {
        // Switching mode starts over with an empty field.
        automatic = it
        value = TextFieldValue("")
        sent = ""
    })
    OutlinedTextField(
        value = value,
        onValueChange = {
            if (it.text.length <= 1024 && '\u0000' !in it.text) {
                value = it
                if (automatic) commit(it)
            }
        },
        // Losing focus commits an open IME composition.
        modifier = Modifier.fillMaxWidth().onFocusChanged {
            if (!it.isFocused && automatic && value.composition != null) {
                val committed = TextFieldValue(value.text)
                value = committed
                commit(committed)
            }
        },
        label = { Text(stringResource(R.string.keyboard_new_text)) },
        supportingText = { Text("${value.text.length} / 1024") },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
        keyboardActions = KeyboardActions(onSend = {
            if (automatic) special("enter")
            else commit(TextFieldValue(value.text))
        }),
    )
    if (!automatic) Button(
        onClick = { commit(TextFieldValue(value.text)) },
        enabled = value.text.isNotEmpty(),
    ) { Text(stringResource(R.string.send_text)) }
    ActionGrid(listOf(
        R.string.key_enter to { special("enter") },
        R.string.key_backspace to { special("backspace") },
        R.string.key_tab to { special("tab") },
        R.string.keyboard_new_text to {
            // Clears locally without sending, so the desktop keeps its text and the next diff
            // starts from empty.
            value = TextFieldValue("")
            sent = ""
            failed = false
        },
    ))
    if (failed) HubError(R.string.send_failed)
}
