package dev.ralvilia

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import dev.ralvilia.net.ComputerInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// --- media-key actions ---------------------------------------------------

@Composable
private fun ColumnScope.mediaCommands(
    peerId: String,
    model: DesktopViewModel,
    messageDelegate: MutableState<Int?>,
) {
    // remember runs inside map, so Compose tells the callbacks apart by call order. Keep this list
    // fixed in length and order, and never filter it conditionally.
    val actions = listOf(
        "play_pause" to R.string.play_pause,
        "prev" to R.string.previous,
        "next" to R.string.next,
        "vol_up" to R.string.volume_up,
        "vol_down" to R.string.volume_down,
        "mute" to R.string.mute,
    ).map { (action, label) ->
        label to remember(model, action) {
            {
                val sent = DesktopCommands.action("media.cmd", action)
                wifiControlsSend(model, messageDelegate, sent)
                // Ends the lambda with Unit so it is () -> Unit and does not return the Boolean
                // result of wifiControlsSend.
                Unit
            }
        }
    }
    ActionGrid(actions)
    LockMediaPin(peerId, false)
}

@Composable
private fun ColumnScope.fileTransferSection(
    model: DesktopViewModel,
    fileActions: ComputerFileActions,
    peerId: String,
    shared: List<android.net.Uri>,
    computer: ComputerInfo,
    onConsumeFiles: () -> Unit,
) {
    FileTransferPanel(
        model,
        fileActions,
        peerId,
        shared,
        "fs" in computer.capabilities,
        "fs_search" in computer.capabilities,
        "file_offers" in computer.capabilities,
        onConsumeFiles,
    )
}

@Composable
private fun ColumnScope.meetingSection(model: DesktopViewModel) {
    MeetingPanel(model)
}

// --- slide-show actions --------------------------------------------------

@Composable
private fun ColumnScope.slideCommands(
    model: DesktopViewModel,
    messageDelegate: MutableState<Int?>,
) {
    val actions = listOf(
        "prev" to R.string.previous,
        "next" to R.string.next,
        "blank_black" to R.string.blank_black,
        "blank_white" to R.string.blank_white,
    ).map { (action, label) ->
        label to remember(model, action) {
            {
                val sent = DesktopCommands.action("present.cmd", action)
                wifiControlsSend(model, messageDelegate, sent)
                Unit
            }
        }
    }
    ActionGrid(actions)
}

@Composable
private fun ColumnScope.clipboardSection(
    computer: ComputerInfo,
    model: DesktopViewModel,
    clipboard: PhoneClipboard,
    scope: CoroutineScope,
    messageDelegate: MutableState<Int?>,
) {
    if ("clipboard" in computer.capabilities) {
        // The phone clipboard is read when the button is pressed, not when the panel composes, so
        // the pushed text is always current.
        val pushText = remember(model, clipboard) {
            {
                val sent = DesktopCommands.clipboard("text", clipboard.text())
                wifiControlsSend(model, messageDelegate, sent)
                Unit
            }
        }
        val pullText = remember(model) {
            {
                val sent = DesktopCommands.clipboard("text")
                wifiControlsSend(model, messageDelegate, sent)
                Unit
            }
        }
        // Reading the image URI is synchronous, but the upload suspends, so it runs in scope and
        // the click handler returns at once.
        val pushImage = remember(clipboard, scope, model) {
            {
                val uri = clipboard.image()
                if (uri == null) {
                    setWifiControlsMessage(messageDelegate, R.string.no_clip_image)
                } else {
                    scope.launch {
                        uploadClipboardImage(clipboard, uri, messageDelegate, model)
                    }
                }
                Unit
            }
        }
        val pullImage = remember(model) {
            {
                val sent = DesktopCommands.clipboard("image")
                wifiControlsSend(model, messageDelegate, sent)
                Unit
            }
        }
        val actions = listOf(
            R.string.push_text to pushText,
            R.string.pull_text to pullText,
            R.string.push_image to pushImage,
            R.string.pull_image to pullImage,
        )
        ActionGrid(actions)
    }
    if ("clip_history" in computer.capabilities) {
        ClipboardHistoryPanel(model)
    }
}

@Composable
private fun ColumnScope.scanAndAppsPanels(
    model: DesktopViewModel,
    computer: ComputerInfo,
) {
    // Shown for every computer; only the panels below depend on capabilities.
    ScanToPcPanel(model, computer.name)
    if ("proximity" in computer.capabilities) ProximityPanel(model)
    if ("apps" in computer.capabilities) AppLauncherPanel(model)
    if ("commands" in computer.capabilities) CustomCommandPanel(model)
}

private suspend fun uploadClipboardImage(
    clipboard: PhoneClipboard,
    source: android.net.Uri,
    messageDelegate: MutableState<Int?>,
    model: DesktopViewModel,
) {
    val jpeg = clipboard.jpegForUpload(source)
    // No JPEG means nothing is sent and beginClipboardImageSend is never called, so there is
    // nothing to abort.
    if (jpeg == null) {
        setWifiControlsMessage(messageDelegate, R.string.clip_image_failed)
        return
    }
    val frame = DesktopCommands.clipboard("image", JpegEncoding.base64(jpeg))
    // Must come before the send. When the send fails, abortClipboardImageSend undoes it; when the
    // send succeeds, it is left open.
    model.beginClipboardImageSend()
    if (wifiControlsSend(model, messageDelegate, frame)) {
        setWifiControlsMessage(messageDelegate, R.string.clipboard_sent)
    } else {
        model.abortClipboardImageSend()
    }
}
