package dev.ralvilia

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Read-only picker: a button showing the current choice that opens a dropdown to pick another.
 * The value is the key of the selected option.
 */
@Composable
private fun Choice(options: List<Option>, value: String, label: Int, select: (String) -> Unit) {
    // One flag opens either the dropdown or the dialog. It is lost on configuration change because
    // it uses remember, not rememberSaveable.
    val open = remember { mutableStateOf(false) }
    // For long option lists this button opens a searchable dialog.
    // A short list keeps the plain dropdown menu.
    val searchable = options.size > 25
    Box(contentAlignment = Alignment.TopStart) {
        // Disabled with no options, so an empty menu or dialog never opens.
        OutlinedButton(onClick = { open.value = true }, enabled = options.isNotEmpty()) {
            // Fall back to the label text (not the raw stored value) if the option no longer exists.
            Text(options.firstOrNull { it.key == value }?.label ?: stringResource(label))
        }
        // With more than 25 options, say 26, only the dialog is composed here, never the dropdown.
        if (!searchable) {
            DropdownMenu(expanded = open.value, onDismissRequest = { open.value = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label) },
                        onClick = { select(option.key); open.value = false },
                    )
                }
            }
        }
    }
    // Long lists open search-as-you-type instead of a dropdown.
    if (searchable && open.value) {
        // This state leaves composition when the dialog closes, so each opening starts with an
        // empty query.
        val query = remember(open.value) { mutableStateOf("") }
        val filtered = remember(options, query.value) {
            val q = query.value
            // A blank or spaces-only query shows every option. Otherwise the label, not the key,
            // must contain the text, ignoring case.
            if (q.isBlank()) options else options.filter { it.label.contains(q, ignoreCase = true) }
        }
        // The confirm button only closes. A selection is made solely by tapping a row.
        AlertDialog(
            onDismissRequest = { open.value = false },
            confirmButton = { TextButton(onClick = { open.value = false }) { Text(stringResource(R.string.action_cancel)) } },
            title = { Text(stringResource(label)) },
            text = {
                Column {
                    // Type to filter, tap a row to select it.
                    OutlinedTextField(
                        value = query.value, onValueChange = { query.value = it },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                    // A fixed height keeps the dialog steady as filtering shrinks the list. All
                    // matching rows are composed at once.
                    Column(modifier = Modifier.height(340.dp).verticalScroll(rememberScrollState())) {
                        filtered.forEach { option ->
                            Text(
                                option.label,
                                style = MaterialTheme.typography.bodyMedium,
                                modifier = Modifier.fillMaxWidth().clickable { select(option.key); open.value = false }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                            )
                        }
                    }
                }
            },
        )
    }
}
