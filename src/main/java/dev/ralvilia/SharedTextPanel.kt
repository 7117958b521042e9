/*
 * Shows a panel offering to send shared text to a named target. The text can go to the clipboard
 * or, when ShareText.webUrl finds a link in it, be opened in a browser. Both buttons go through
 * sendSharedText, which hands the text, the chosen mode, the current online state and model::send
 * to SharedDelivery.send. A true result is reported and then closes the panel through consume.
 * Cancel calls consume directly.
 */
package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.ShareText

/** Offers to send shared text to the target, or to open it there as a web page. */
@Composable
fun SharedTextPanel(
    target: String,
    text: String,
    model: DesktopViewModel,
    consume: () -> Unit,
    result: (Boolean) -> Unit,
) {
    Text(stringResource(R.string.share_with, target), style = MaterialTheme.typography.titleMedium)
    // The preview is cut to 160 characters and at most three lines.
    Text(text.take(160), maxLines = 3)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The handler is remembered against every value it captures, so it is rebuilt only when
        // one of them changes.
        val copyToClipboard = remember(text, model, result, consume) {
            { sendSharedText(text, model, result, consume, openBrowser = false) }
        }
        Button(onClick = copyToClipboard) { sendButtonLabel() }
        // The browser button appears only when ShareText.webUrl returns a value for this text.
        if (ShareText.webUrl(text) != null) {
            val openInBrowser = remember(text, model, result, consume) {
                { sendSharedText(text, model, result, consume, openBrowser = true) }
            }
            OutlinedButton(onClick = openInBrowser) { openButtonLabel() }
        }
    }
    TextButton(onClick = consume) { cancelButtonLabel() }
}

private fun sendSharedText(
    text: String,
    model: DesktopViewModel,
    result: (Boolean) -> Unit,
    consume: () -> Unit,
    openBrowser: Boolean,
) {
    // The online flag is read when the button is pressed, not when the panel is composed.
    val queued = SharedDelivery.send(
        text,
        openBrowser,
        model.connection.value is ConnectionState.Online,
        model::send,
    )
    result(queued)
    // A false result is still passed to result, but the panel stays open so the user can retry or
    // cancel.
    if (queued) consume()
}

// The text goes to the computer's clipboard.
@Composable
private fun sendButtonLabel() = Text(stringResource(R.string.copy_to_laptop))

// The link opens in the computer's browser.
@Composable
private fun openButtonLabel() = Text(stringResource(R.string.open_on_laptop))

@Composable
private fun cancelButtonLabel() = Text(stringResource(R.string.cancel))
