package dev.ralvilia

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The default is a no-op, so actions recorded outside any provider are dropped without error.
 */
val LocalActionRecorder = staticCompositionLocalOf<(String, String, Boolean) -> Unit> { { _, _, _ -> } }

@Composable
fun ActionHistoryPanel() {
    val context = LocalContext.current
    // Keyed on the context, so a different context builds a new ActionHistory rather than reusing
    // the old one.
    val history = remember(context) { ActionHistory(context) }
    val scope = rememberCoroutineScope()
    var show by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { show = !show }) { Text(stringResource(if (show) R.string.hide_history else R.string.command_history)) }
    if (show) {
        // Collected only while the panel is shown. The empty initial list briefly shows the
        // empty-history text until the first emission.
        val records by history.records.collectAsState(initial = emptyList())
        // Launched in the composition's scope, so it is cancelled if the panel leaves composition.
        TextButton(onClick = { scope.launch { history.clear() } }) { Text(stringResource(R.string.clear)) }
        if (records.isEmpty()) Text(stringResource(R.string.history_empty))
        val dateFormat = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Any result other than "queued" is displayed as a failed send.
            records.forEach { record ->
                Text(stringResource(
                    R.string.history_record,
                    record.type,
                    record.target,
                    dateFormat.format(Date(record.timestamp)),
                    stringResource(if (record.result == "queued") R.string.action_queued else R.string.send_failed)
                ))
            }
        }
    }
}
