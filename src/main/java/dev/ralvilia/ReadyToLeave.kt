/*
 * Shows an icon button that opens a readiness dialog. Each time the dialog opens, it sends one
 * "ping" frame with a readiness flag through the view model and keeps the reply only if its type
 * is "pong". The dialog shows a connecting message until the request finishes, and an
 * unknown-helper message if no pong came back. Otherwise it lists status lines built from the
 * remote and supported flags and from the pong's plugged_in and ac_sleep_seconds fields.
 */
package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.net.Frame
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

@Composable
fun ReadyToLeave(model: DesktopViewModel, remote: Boolean, supported: Boolean) {
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }) {
        Icon(Icons.Default.TaskAlt, contentDescription = null)
    }
    // The state and effect below are only composed while the dialog is open, so closing it drops
    // them and reopening starts a fresh check.
    if (!open) return

    var result by remember { mutableStateOf<Frame?>(null) }
    var checked by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // Only a "pong" reply counts as an answer from the helper
        result = model.request(Frame.of("ping", "readiness" to JsonPrimitive(true)))?.takeIf { it.t == "pong" }
        // This is set even when the request yields null, which separates a pending check from a
        // failed one.
        checked = true
    }

    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }) { Text(stringResource(R.string.ok)) } },
        title = { Text(stringResource(R.string.ready_to_leave)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A local copy lets the null check smart-cast, since the delegated result property
                // cannot be smart-cast.
                val pong = result
                when {
                    !checked -> Text(stringResource(R.string.connecting))
                    pong == null -> Text(stringResource(R.string.ready_helper_unknown))
                    else -> {
                        Text(stringResource(R.string.ready_helper_online))
                        Text(stringResource(if (remote) R.string.ready_remote_connected else R.string.ready_remote_unknown))
                        // When unsupported, the power and sleep fields are ignored and only the
                        // unknown-sleep line appears.
                        if (!supported) Text(stringResource(R.string.ready_sleep_unknown)) else {
                            (pong.d["plugged_in"] as? JsonPrimitive)?.booleanOrNull?.let {
                                Text(stringResource(if (it) R.string.ready_plugged else R.string.ready_on_battery))
                            }
                            val seconds = (pong.d["ac_sleep_seconds"] as? JsonPrimitive)?.longOrNull
                            // For example, 61 seconds gives (61 + 59) / 60 = 2 minutes, and 60
                            // seconds gives 1 minute.
                            when {
                                seconds == null -> Text(stringResource(R.string.ready_sleep_unknown))
                                seconds == 0L -> Text(stringResource(R.string.ready_sleep_off))
                                // Seconds rounded up to whole minutes
                                else -> Text(stringResource(R.string.ready_sleep_on, (seconds + 59L) / 60L))
                            }
                        }
                        // This line appears after every pong, whatever the fields held.
                        Text(stringResource(R.string.ready_test_mobile))
                    }
                }
            }
        },
    )
}
