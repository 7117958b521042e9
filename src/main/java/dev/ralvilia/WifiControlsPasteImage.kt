package dev.ralvilia

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Encodes the image at the uri off the main thread and sends it to the desktop,
// reporting failure in the message state.
suspend fun wifiControlsPasteImage(
    clipboard: PhoneClipboard,
    uri: Uri,
    message: MutableState<Int?>,
    model: DesktopViewModel,
) {
    // Any exception from encode becomes null here, so it is shown as send_failed instead of
    // escaping to the caller.
    val payload = withContext(Dispatchers.IO) { runCatching { clipboard.encode(uri) }.getOrNull() }
    if (payload == null) message.value = R.string.send_failed
    else wifiControlsSend(model, message, DesktopCommands.clipboard("image", payload))
}
