package dev.ralvilia

import android.net.Uri
import android.provider.OpenableColumns

import java.util.UUID

// Only content URIs are uploaded; each is named by its display name, or by its task id when it has none.
internal suspend fun uploadTasks(
    uris: List<Uri>,
    peer: String,
    model: FileTransferViewModel,
): List<FileTransferViewModel.Task.Upload> = uris.distinct().filter { it.scheme == "content" }.map {
    val id = UUID.randomUUID().toString()
    FileTransferViewModel.Task.Upload(
        id,
        runCatching {
            // Any query failure, a null cursor or an empty one yields no name; names are cut to
            // 1024 chars and blank ones replaced.
            model.resolver.query(it, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
        }.getOrNull()?.take(1024)?.takeUnless(String::isBlank) ?: "AirPad-$id",
        it,
        peer,
    )
}
