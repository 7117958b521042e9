/*
 * Creates an empty temporary JPEG in a cache subfolder off the main thread, exposes it as a
 * content URI, records it in pendingCapture and launches the camera with it; failures discard the
 * recorded file and set a notice.
 */
package dev.ralvilia

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ScanEditorCapture(
    private val take: ManagedActivityResultLauncher<Uri, Boolean>,
    private val activity: DocumentScanActivity,
    private val pendingCapture: MutableState<String?>,
    private val notice: MutableState<Int?>,
    private val busy: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val output = withContext(Dispatchers.IO) {
                val folder = File(activity.cacheDir, "document-scans").apply { mkdirs() }
                val file = File.createTempFile(
                    "page-",
                    ".jpg",
                    folder,
                )
                FileProvider.getUriForFile(activity, activity.authority, file)
            }
            // Stored before launching so that, if launch throws, the catch block can still discard
            // the file.
            pendingCapture.value = output.toString()
            take.launch(output)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            pendingCapture.value?.let {
                activity.discardCapture(Uri.parse(it))
            }
            pendingCapture.value = null
            notice.value = R.string.scan_camera_failed
        } finally {
            // On success this runs as soon as launch returns, not when the camera result arrives.
            busy.value = false
        }
    }
}
