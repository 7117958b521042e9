/*
 * Renders movie playback controls that send commands to the peer through the view model and
 * reflect each reply. Every button goes through the local command helper, which allows one request
 * in flight at a time, sets the shared failure flag from the reply and remembers the last speed
 * the peer confirmed.
 */
package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.net.Frame
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive

/** Movie playback controls for a desktop peer; the controls appear only when movie mode is available. */
@Composable
fun MoviePanel(model: DesktopViewModel, peerId: String, available: Boolean) {
    val scope = rememberCoroutineScope()
    var failure by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf(false) }
    var speed by remember { mutableStateOf<String?>(null) }
    fun command(action: String) {
        // Taps arriving while a request is outstanding are dropped, so commands never overlap.
        if (pending) return
        pending = true
        scope.launch {
            val reply = model.request(Frame.of("movie.cmd", "cmd" to JsonPrimitive(action)))
            // A null reply, a reply of another type, or an ok field that is not JSON true all
            // count as failure.
            failure = reply?.t != "movie.result" || reply.d["ok"] != JsonPrimitive(true)
            // Speed changes only on success, so the selected chip shows the last confirmed speed
            // rather than the last tap.
            if (!failure && action.startsWith("speed_")) speed = action
            pending = false
        }
    }
    HubSection(R.string.mode_movies) {
        Text(stringResource(if (available) R.string.movies_vlc else R.string.movies_setup))
        // When unavailable, only the setup text shows; the buttons, error and lock pin are
        // skipped.
        if (!available) return@HubSection
        ActionGrid(listOf(
            R.string.play_pause to { command("play_pause") },
            R.string.movie_fullscreen to { command("fullscreen") },
        ))
        ActionGrid(listOf(
            R.string.movie_back_30 to { command("back_30") },
            R.string.movie_back_5 to { command("back_5") },
            R.string.movie_forward_5 to { command("forward_5") },
            R.string.movie_forward_30 to { command("forward_30") },
        ))
        Text(stringResource(R.string.movie_speed))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val speeds = listOf("075" to "0.75", "100" to "1", "125" to "1.25", "150" to "1.5", "175" to "1.75", "200" to "2")
            for ((code, label) in speeds) {
                // For example, code "125" sends "speed_125" under the label "1.25×".
                val value = "speed_$code"
                FilterChip(selected = speed == value, onClick = { command(value) }, enabled = !pending, label = { Text("$label×") })
            }
        }
        // The error stays visible until a later command succeeds.
        if (failure) HubError(R.string.movies_failed)
        LockMediaPin(peerId, true)
    }
}
