/*
 * Shows a button that opens a dialog exporting a profile as one or more QR codes. Opening the
 * dialog starts a background build of the frame strings through ProfileQr.frames. A second effect
 * advances a shared index on a timer. The dialog renders only the frame at that index into a
 * bitmap with renderQr, also off the main thread.
 */
package dev.ralvilia

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import dev.ralvilia.ir.ProfileQr
import dev.ralvilia.ir.RemoteProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * On-demand QR export for one profile. Nothing is built until asked: the frames are computed
 * off the main thread, one QR is rendered at a time (so a long profile never holds all
 * bitmaps in memory), and frames cycle only while the dialog is open and not paused.
 */
@Composable
fun ProfileQrPanel(profile: RemoteProfile) {
    // Keyed on the profile id, so switching to a profile with another id closes the dialog.
    var show by remember(profile.id) { mutableStateOf(false) }
    OutlinedButton(onClick = { show = true }) {
        Text(stringResource(R.string.share_profile_qr))
    }
    if (!show) return

    // These states sit after the early return, so closing the dialog drops them and each opening
    // rebuilds the frames and starts again at frame 0. A null list means the frames are still
    // being built.
    var frames by remember(profile) { mutableStateOf<List<String>?>(null) }
    var index by remember(profile) { mutableIntStateOf(0) }
    var playing by remember { mutableStateOf(true) }

    // Build the frames off the main thread; a failure yields an empty list.
    LaunchedEffect(profile) {
        frames = withContext(Dispatchers.Default) {
            runCatching { ProfileQr.frames(profile) }.getOrDefault(emptyList())
        }
    }
    // Changing frames or playing cancels this loop and starts a new one, which is how the pause
    // button stops the cycling. With zero or one frame nothing loops.
    LaunchedEffect(frames, playing) {
        val f = frames
        if (playing && f != null && f.size > 1) {
            while (true) {
                delay(800L)
                // Wraps around, so with 3 frames the index runs 0, 1, 2, 0, and so on every 800
                // ms.
                index = (index + 1) % f.size
            }
        }
    }

    AlertDialog(
        onDismissRequest = { show = false },
        confirmButton = { TextButton(onClick = { show = false }) { Text(stringResource(R.string.close)) } },
        title = { Text(stringResource(R.string.profile_qr_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val f = frames
                when {
                    f == null -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    f.isEmpty() -> Text(stringResource(R.string.profile_qr_too_large))
                    else -> {
                        // Clamps the index into the list's range, so an index of 5 against 3
                        // frames shows frame 2.
                        val current = index.coerceIn(f.indices)
                        val frame = f[current]
                        // One frame at a time keeps memory flat.
                        val bitmap by produceState<Bitmap?>(null, frame) {
                            // The state is not reset when the frame changes, so the previous
                            // bitmap stays on screen until the next one has rendered.
                            value = withContext(Dispatchers.Default) { renderQr(frame) }
                        }
                        bitmap?.let {
                            Image(
                                bitmap = it.asImageBitmap(),
                                contentDescription = stringResource(R.string.profile_qr_image),
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                        Text(stringResource(R.string.profile_qr_progress, index + 1, f.size))
                        if (f.size > 1) {
                            TextButton(onClick = { playing = !playing }) {
                                Text(stringResource(if (playing) R.string.stop else R.string.start))
                            }
                        }
                    }
                }
            }
        },
    )
}

private fun renderQr(content: String): Bitmap {
    // Each bitmap is 512 by 512 pixels. The margin hint keeps a quiet zone of 4 modules around the
    // code.
    val edge = 512
    val matrix = QRCodeWriter().encode(
        content, BarcodeFormat.QR_CODE, edge, edge,
        mapOf(EncodeHintType.MARGIN to 4),
    )
    val pixels = IntArray(edge * edge)
    for (i in pixels.indices) {
        // The pixels are filled row by row, with x as i % edge and y as i / edge. For example, i =
        // 513 maps to x = 1, y = 1.
        pixels[i] = if (matrix[i % edge, i / edge]) Color.BLACK else Color.WHITE
    }
    return Bitmap.createBitmap(pixels, edge, edge, Bitmap.Config.ARGB_8888)
}
