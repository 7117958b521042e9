package dev.ralvilia

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import dev.ralvilia.net.ComputerInfo
import dev.ralvilia.net.Frame

/** Desktop: the remote typing field, the shortcuts title and the OS-specific shortcut actions. */
@Composable
fun WifiControlsActions(
    computer: ComputerInfo,
    model: DesktopViewModel,
    keyboardEpoch: MutableIntState,
    message: MutableState<Int?>,
    hubSection: ColumnScope,
) {
    val liveTyping = computer.capabilities.contains("live_typing")
    val epoch = keyboardEpoch.intValue
    // Remembered per model so RemoteKeyboard gets the same callback instance across
    // recompositions.
    val sendKeys = remember(model) { { frame: Frame -> sendDesktop(model, message, frame) } }
    RemoteKeyboard(liveTyping, epoch, sendKeys)
    Text(
        stringResource(R.string.keyboard_shortcuts),
        style = MaterialTheme.typography.titleMedium,
    )
    // Shortcut modifier: Cmd on macOS, Ctrl elsewhere.
    val direction = if (computer.os.equals("Darwin", ignoreCase = true)) "cmd" else "ctrl"
    fun bumpAndSend(frame: Frame) {
        // Bumping the shared epoch before sending makes every composable that reads
        // keyboardEpoch.intValue recompose with the new value, including the RemoteKeyboard call
        // above.
        keyboardEpoch.intValue++
        sendDesktop(model, message, frame)
    }
    // Rebuilt when the OS modifier changes, so each combo matches the connected computer.
    val copy = remember(model, direction) { { bumpAndSend(DesktopCommands.combo(direction, "c")) } }
    val paste = remember(model, direction) { { bumpAndSend(DesktopCommands.combo(direction, "v")) } }
    val undo = remember(model, direction) { { bumpAndSend(DesktopCommands.combo(direction, "z")) } }
    // macOS switches apps with Cmd+Tab; everywhere else uses Alt+Tab.
    val switchApps = remember(model, direction) {
        { bumpAndSend(DesktopCommands.combo(if (direction == "cmd") "cmd" else "alt", "tab")) }
    }
    val showDesktop = remember(model, direction) {
        {
            bumpAndSend(
                if (direction == "cmd") {
                    DesktopCommands.key("f11")
                } else {
                    DesktopCommands.combo("win", "d")
                },
            )
        }
    }
    // Keyed by model alone because Escape is the same on every OS.
    val escape = remember(model) { { bumpAndSend(DesktopCommands.key("esc")) } }
    ActionGrid(
        listOf(
            R.string.copy to copy,
            R.string.paste to paste,
            R.string.undo to undo,
            R.string.switch_apps to switchApps,
            R.string.show_desktop to showDesktop,
            R.string.escape to escape,
        ),
    )
}

/** Desktop: the screenshot panel. */
@Composable
fun WifiControlsScreenshot(
    computer: ComputerInfo,
    onViewScreen: (Uri?) -> Unit,
    hubSection: ColumnScope,
) {
    ScreenshotPanel(computer.capabilities.contains("screenshots"), onViewScreen)
}

/** Desktop: the remote typing field. */
@Composable
fun WifiControlsKeyboard(
    computer: ComputerInfo,
    model: DesktopViewModel,
    keyboardEpoch: MutableIntState,
    message: MutableState<Int?>,
    hubSection: ColumnScope,
) {
    val liveTyping = computer.capabilities.contains("live_typing")
    val epoch = keyboardEpoch.intValue
    val sendKeys = remember(model) { { frame: Frame -> sendDesktop(model, message, frame) } }
    RemoteKeyboard(liveTyping, epoch, sendKeys)
}

/** Sends a frame to the desktop and shows a failure message when it could not be sent. */
private fun sendDesktop(model: DesktopViewModel, message: MutableState<Int?>, frame: Frame): Boolean {
    val sent = model.send(frame)
    // Only a failed send sets the message; a successful send leaves any earlier message in place.
    if (!sent) message.value = R.string.send_failed
    return sent
}
