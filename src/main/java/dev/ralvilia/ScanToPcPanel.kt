/*
 * Composable that starts a barcode scan and shows SharedTextPanel with the scanned text for one
 * computer. Once that panel reports back, it shows a queued or offline status line.
 */
package dev.ralvilia

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

/** Scans a barcode and hands the read text to [SharedTextPanel] for the given computer. */
@Composable
fun ScanToPcPanel(model: DesktopViewModel, computer: String) {
    var scan by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<Boolean?>(null) }
    // A new scan replaces the text and clears any earlier status, so an old message never sits
    // beside a fresh panel.
    val launch = rememberLauncherForActivityResult(RemoteScanContract()) { value ->
        scan = value
        result = null
    }
    OutlinedButton(
        onClick = { launch.launch(ScanMode.BARCODE) },
        content = { Text(stringResource(R.string.scan_to_computer)) },
    )
    scan?.let { text ->
        SharedTextPanel(computer, text, model, { scan = null }, { ok -> result = ok })
    }
    // Stays null until SharedTextPanel reports. True shows the queued message and false shows the
    // offline one.
    result?.let { ok ->
        Text(stringResource(if (ok) R.string.shared_text_queued else R.string.shared_text_offline))
    }
}
