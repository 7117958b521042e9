package dev.ralvilia

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.RemoteWizard

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadImportedProfile(
    context: Context,
    uri: Uri,
    importedRemote: String,
    importDevice: MutableState<String>,
): RemoteProfile? = runCatching {
    // A null stream throws here, and runCatching turns that into a null result.
    requireNotNull(context.contentResolver.openInputStream(uri))
        .bufferedReader()
        .use { reader ->
            val limit = 256_000
            // One character more than the limit is read so that oversized files are rejected.
            val text = CharArray(limit + 1).let { buffer ->
                val read = reader.readNCharacters(buffer)
                // An empty file or one over 256,000 characters is rejected, returning null.
                require(read in 1..limit)
                String(buffer, 0, read)
            }
            // Text that is not a profile is retried as a Pronto code, and that failure also gives
            // null.
            ProfileCodec.decode(text).getOrElse {
                val code = ProfileCodec.pronto(text).getOrThrow()
                // The device is read from importDevice's value at the moment of import.
                ProfileCodec.importedProfile(code, importedRemote, deviceType = importDevice.value)
            }
        }
}.getOrNull()

/**
 * Loads the picked file off the main thread into the import preview, or flags it invalid. Either
 * way the add-remote wizard that may have asked for the file closes, so the preview or the error
 * in the library's import section is what shows next.
 */
internal suspend fun importRemote(
    context: Context,
    uri: Uri,
    importedRemote: String,
    importDevice: MutableState<String>,
    error: MutableState<Boolean>,
    qrPreview: MutableState<RemoteProfile?>,
    wizardState: MutableState<RemoteWizard?>,
) {
    val profile = withContext(Dispatchers.IO) { loadImportedProfile(context, uri, importedRemote, importDevice) }
    wizardState.value = null
    error.value = profile == null
    if (profile != null) qrPreview.value = profile
}
