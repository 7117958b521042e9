package dev.ralvilia

import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import dev.ralvilia.hid.TouchSettings
import dev.ralvilia.net.ComputerInfo
import dev.ralvilia.net.Frame

// The WifiControls composable: the mode chooser, the mode sections, and the
// power confirmation dialog.
@Composable
private fun WifiControls(
    model: DesktopViewModel,
    fileActions: ComputerFileActions,
    computer: ComputerInfo,
    peerId: String,
    remote: Boolean,
    settings: TouchSettings,
    shared: List<Uri>,
    mode: Int,
    setMode: (Int) -> Unit,
    onConsumeFiles: () -> Unit,
    onViewScreen: (Int) -> Unit,
) {
    val risk = LocalRiskGate.current
    val appContext = LocalContext.current
    val clipboard = remember(appContext) { PhoneClipboard(appContext.applicationContext) }
    val scope = rememberCoroutineScope()
    var keyboardResetId by remember { mutableIntStateOf(0) }
    // The pending power action and its title resource; null means no confirmation dialog is shown.
    var power by remember { mutableStateOf<Pair<String, Int>?>(null) }
    var queuedPowerRes by remember { mutableStateOf<Int?>(null) }
    var messageRes by remember { mutableStateOf<Int?>(null) }

    // Clearing the message first lets the reply to this command show, since ordinary replies only
    // fill an empty message slot.
    fun send(command: Frame) {
        messageRes = null
        model.send(command)
    }

    // Modes are string resource ids, used both as chooser labels and as the mode value. List order
    // sets chooser order, and media and file transfer appear only when the computer lists those
    // capabilities.
    val modes =
        buildList {
            add(R.string.touchpad)
            add(R.string.mode_keyboard)
            add(R.string.mode_screen)
            if (computer.capabilities.contains("media")) add(R.string.mode_media)
            add(R.string.mode_movies)
            if (computer.capabilities.contains("file")) add(R.string.file_transfer)
            add(R.string.mode_tools)
        }
    // Files shared into the app open the file transfer mode when the computer supports it.
    LaunchedEffect(shared, computer.capabilities) {
        if (shared.isNotEmpty() && computer.capabilities.contains("file")) {
            setMode(R.string.file_transfer)
        }
    }
    LaunchedEffect(model) {
        // Restarts collecting when the model changes. Clipboard offers always replace the shown
        // message, while any other frame is shown only when no message is already showing, so an
        // earlier one is not overwritten.
        model.messages.collect { message ->
            when (message) {
                is Frame.ClipboardOffer -> {
                    // writeText reports whether the phone clipboard actually changed; identical
                    // text shows clip_ignored instead of clip_received.
                    val changed = clipboard.writeText(message.text)
                    messageRes = if (changed) R.string.clip_received else R.string.clip_ignored
                }
                else -> if (messageRes == null) messageRes = hubResource(message)
            }
        }
    }

    // A mode the computer does not offer falls back to the first one.
    val activeMode = mode.takeIf { modes.contains(it) } ?: modes.first()
    HubControlModes(modes, activeMode, setMode)

    ReadyToLeave(model, remote, computer.capabilities.contains("readiness"))
    queuedPowerRes?.let { Text(stringResource(R.string.power_request_queued, stringResource(it))) }
    // Only clip_received is shown as plain text; every other message resource is shown as an
    // error.
    messageRes?.let { res ->
        if (res == R.string.clip_received) Text(stringResource(res)) else HubError(res)
    }

    // R.string.touchpad has no branch of its own and is handled by the else touchpad case.
    when (activeMode) {
        R.string.mode_keyboard ->
            HubSection(R.string.mode_keyboard, R.drawable.hub_keyboard) {
                keyboardContent(computer, model, keyboardResetId, messageRes) { messageRes = it }
            }
        R.string.mode_screen -> {
            // Screen mode also places a keyboard section below the screen section.
            HubSection(R.string.mode_screen, R.drawable.hub_computer) {
                screenContent(computer, onViewScreen)
            }
            HubSection(R.string.mode_keyboard, R.drawable.hub_keyboard) {
                keyboardContentAfterScreen(computer, model, keyboardResetId, messageRes) {
                    messageRes = it
                }
            }
        }
        R.string.mode_media ->
            if (computer.capabilities.contains("media")) {
                HubSection(R.string.media_controls) {
                    mediaContent(peerId, model, messageRes) { messageRes = it }
                }
            }
        R.string.mode_movies ->
            MoviePanel(
                model,
                peerId,
                computer.capabilities.contains("movies_vlc"),
            )
        R.string.file_transfer ->
            HubSection {
                fileContent(
                    model,
                    fileActions,
                    peerId,
                    shared,
                    computer,
                    onConsumeFiles,
                )
            }
        R.string.mode_tools -> {
            if (computer.capabilities.contains("meeting")) {
                HubSection {
                    meetingContent(model)
                }
            }
            if (computer.capabilities.contains("presentation")) {
                HubSection(R.string.presentation) {
                    presentationContent(model, messageRes) { messageRes = it }
                }
            }
            // Either clipboard capability is enough to show the clipboard section.
            if (computer.capabilities.contains("clipboard") || computer.capabilities.contains("clip_history")) {
                HubSection(R.string.clipboard) {
                    clipboardContent(computer, model, clipboard, scope, messageRes) { messageRes = it }
                }
            }
            HubSection(R.string.desktop_tools, R.drawable.hub_computer) {
                desktopToolsContent(model, computer)
            }
            if (computer.capabilities.contains("power")) {
                HubSection(R.string.power) {
                    powerContent { power = it }
                }
            }
        }
        else ->
            TouchPad(
                settings,
                { setMode(R.string.mode_keyboard) },
                { send(DesktopCommands.pointer(it)) },
            )
    }

    power?.let { (action, titleRes) ->
        AlertDialog(
            onDismissRequest = { power = null },
            confirmButton = {
                Button(
                    onClick = {
                        confirmPower(risk, { power = it }, action, titleRes, model, { messageRes = it }) {
                            queuedPowerRes = it
                        }
                    },
                ) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { power = null }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(titleRes)) },
            text = { Text(stringResource(R.string.confirm_power, computer.name)) },
        )
    }
}
