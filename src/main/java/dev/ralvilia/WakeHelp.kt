/*
 * Shows a help button whose remembered flag opens a dialog on tap; tapping outside the dialog or
 * pressing OK clears the flag and closes it.
 */
package dev.ralvilia

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

@Composable
internal fun WakeHelp() {
    // The flag survives recomposition but resets to closed if this composable leaves the
    // composition.
    var open by remember { mutableStateOf(false) }

    TextButton(onClick = { open = true }) {
        Text(stringResource(R.string.wake_help))
    }

    // The dialog is composed only while the flag is true.
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                TextButton(onClick = { open = false }) {
                    Text(stringResource(R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.wake_help)) },
            text = { Text(stringResource(R.string.wake_requirements)) },
        )
    }
}
