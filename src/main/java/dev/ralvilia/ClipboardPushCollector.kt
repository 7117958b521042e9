/*
 * Collects incoming frames: an "error" frame shows send_failed, and a "clip.data" frame places its
 * text or image on the phone clipboard. Image data is prepared on the IO dispatcher first. Any
 * exception, including one for an unknown kind, shows send_failed; otherwise it shows
 * clip_received.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.net.Frame
import dev.ralvilia.net.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

// Applies desktop → phone clipboard pushes and reports the outcome in the
// message state.
class ClipboardPushCollector(
    private val scope: CoroutineScope,
    private val message: MutableState<Int?>,
    private val clipboard: PhoneClipboard,
) : FlowCollector<Frame> {
    override suspend fun emit(value: Frame) {
        if (value.t == "error") message.value = R.string.send_failed
        // Every other frame type, including "error", returns here, so the failure message set
        // above is not overwritten.
        if (value.t != "clip.data") return
        val kind = value.d.text("kind")
        val data = value.d.text("data")
        val ok =
            runCatching {
                when (kind) {
                    "text" -> clipboard.placeText(data)
                    "image" -> clipboard.placeImage(withContext(Dispatchers.IO) { clipboard.prepareImage(data) })
                    else -> error("Unknown clipboard type")
                }
            }.isSuccess
        message.value = if (ok) R.string.clip_received else R.string.send_failed
    }
}
