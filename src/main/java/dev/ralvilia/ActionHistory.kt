/*
 * Keeps a capped local log of sent actions and shows it in a toggleable panel. ActionHistory
 * filters and normalizes each action, appends it through ActionDao (which keeps the newest 50
 * rows), and exposes the live newest-first list. ActionHistoryPanel collects that list only while
 * expanded and renders each record with a short date-time and a queued or failed label.
 * LocalActionRecorder passes a recording callback down to composables and does nothing unless one
 * is provided.
 */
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
import dev.ralvilia.net.Frame
import dev.ralvilia.net.Wire
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/** Local history of actions sent from the app. */
class ActionHistory(private val dao: ActionDao) {
    /**
     * Takes the DAO from the RemoteDatabase returned for the given context.
     */
    constructor(context: Context) : this(RemoteDatabase.get(context).actions())

    /**
     * Each collector first receives the current list, then an update after every write to the
     * table.
     */
    val records: Flow<List<ActionRecord>> = dao.observe()

    /** Record an action from a wire frame (ignores handshake and high-rate input/screen frames). */
    suspend fun record(frame: Frame, target: String, sent: Boolean, now: Long = System.currentTimeMillis()) {
        // Frames with a non-wire type or a type in NOISY are dropped silently, so they never reach
        // the require in the other overload.
        if (frame.t !in Wire.types || frame.t in NOISY) return
        record(frame.t, target, sent, now)
    }

    /** Record an action by its type label; wire types and a few non-wire action types are accepted. */
    suspend fun record(type: String, target: String, sent: Boolean, now: Long = System.currentTimeMillis()) {
        // Any other type throws IllegalArgumentException before anything is written.
        require(type in Wire.types || type in OTHER_TYPES)
        // Targets longer than 100 characters keep only their first 100. result stores queued or
        // failed, which the panel turns back into a label.
        dao.append(
            ActionRecord(
                type = type,
                target = target.take(100),
                timestamp = now,
                result = if (sent) "queued" else "failed",
            )
        )
    }

    suspend fun clear() = dao.clear()

    companion object {
        private val NOISY = setOf("hello", "ping", "pong", "mouse.move", "mouse.scroll", "screen.capture", "screen.pointer", "key.edit")
        private val OTHER_TYPES = setOf("ir.press", "hid.click", "hid.key", "hid.media", "wake", "tv.press", "voice.cmd")
    }
}

/**
 * The default is a no-op lambda, so calls made without a provider record nothing.
 */
val LocalActionRecorder = staticCompositionLocalOf<(String, String, Boolean) -> Unit> { { _, _, _ -> } }

@Composable
fun ActionHistoryPanel() {
    val context = LocalContext.current
    // Keyed on the context, so a new context builds a new ActionHistory from that context's
    // database.
    val history = remember(context) { ActionHistory(context) }
    val scope = rememberCoroutineScope()
    var show by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { show = !show }) { Text(stringResource(if (show) R.string.hide_history else R.string.command_history)) }
    if (show) {
        // Collected only while the panel is shown; it starts as an empty list until the first
        // emission arrives.
        val records by history.records.collectAsState(initial = emptyList())
        TextButton(onClick = { scope.launch { history.clear() } }) { Text(stringResource(R.string.clear_history)) }
        if (records.isEmpty()) Text(stringResource(R.string.history_empty))
        // Remembered across recompositions; it uses the default locale's short date and short time
        // styles.
        val dateFormat = remember { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT) }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Records arrive newest first; any result other than queued is shown with the
            // send-failed label.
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
