package dev.ralvilia

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import dev.ralvilia.net.ComputerInfo

// The parts of the Computer tab's controls that need the computer-files issue (ComputerFileActions,
// FileTransferPanel, TransferQueuePanel, ScreenshotPanel); the build leaves this file out until
// those exist. Joining them into WifiScreen.kt: WifiScreen and WifiControls take
// `fileActions: ComputerFileActions`, `shared: List<Uri>`, `onConsumeFiles: () -> Unit` and
// `onViewScreen: (Int) -> Unit` again; WifiControls' modes and branches gain the lines in
// [wifiControlsFileModes]; the saved-computers list ends with
// `TransferQueuePanel(model = fileActions.model)`.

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

/** Desktop: the screenshot panel. */
@Composable
fun WifiControlsScreenshot(
    computer: ComputerInfo,
    onViewScreen: (Uri?) -> Unit,
    hubSection: ColumnScope,
) {
    ScreenshotPanel(computer.capabilities.contains("screenshots"), onViewScreen)
}

/*
 * wifiControlsFileModes: the lines of WifiControls for the screen and file transfer modes.
 *
 *     // Modes are string resource ids, used both as chooser labels and as the mode value. List order
 *     // sets chooser order, and media and file transfer appear only when the computer lists those
 *     // capabilities.
 *     val modes =
 *         buildList {
 *             add(R.string.touchpad)
 *             add(R.string.mode_keyboard)
 *             add(R.string.mode_screen)
 *             if (computer.capabilities.contains("media")) add(R.string.mode_media)
 *             add(R.string.mode_movies)
 *             if (computer.capabilities.contains("file")) add(R.string.file_transfer)
 *             add(R.string.mode_tools)
 *         }
 *     // Files shared into the app open the file transfer mode when the computer supports it.
 *     LaunchedEffect(shared, computer.capabilities) {
 *         if (shared.isNotEmpty() && computer.capabilities.contains("file")) {
 *             setMode(R.string.file_transfer)
 *         }
 *     }
 *
 *         R.string.mode_screen -> {
 *             // Screen mode also places a keyboard section below the screen section.
 *             HubSection(R.string.mode_screen, R.drawable.hub_computer) {
 *                 WifiControlsScreenshot(computer, onViewScreen, this)
 *             }
 *             HubSection(R.string.mode_keyboard, R.drawable.hub_keyboard) {
 *                 WifiControlsKeyboard(computer, model, keyboardEpoch, message, this)
 *             }
 *         }
 *         R.string.file_transfer ->
 *             HubSection {
 *                 fileTransferSection(
 *                     model,
 *                     fileActions,
 *                     peerId,
 *                     shared,
 *                     computer,
 *                     onConsumeFiles,
 *                 )
 *             }
 */
