/*
 * Builds a preview bitmap by downloading into a stage temp file, rendering it, then deleting it.
 */
package dev.ralvilia

import android.graphics.Bitmap
import dev.ralvilia.net.RemoteFile
import java.io.File

suspend fun FileTransferViewModel.previewBitmap(
    file: RemoteFile,
    peerId: String,
): Bitmap {
    require(canPreview(file))
    val saved = requireNotNull(auth(peerId))
    // Rejects saved auth whose peer differs from peerId.
    require(saved.peer.id == peerId)
    check(stage.isDirectory || stage.mkdirs())
    val temporary = File.createTempFile("preview-", ".tmp", stage)
    try {
        networks.resumeTransfer({}) {
            downloadForPreview(saved, file, temporary)
        }
        return renderPreview(temporary, file.name)
    } finally {
        // Runs on success or failure, so the temp file never lingers.
        temporary.delete()
    }
}
