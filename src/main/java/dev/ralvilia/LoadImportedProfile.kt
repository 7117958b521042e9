package dev.ralvilia

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import dev.ralvilia.ir.ProfileCodec
import dev.ralvilia.ir.RemoteProfile

suspend fun loadImportedProfile(
    context: Context,
    uri: Uri,
    importedRemote: String,
    importDeviceDelegate: MutableState<String>,
): RemoteProfile? = runCatching {
    // A null stream throws here, and runCatching turns that into a null result.
    requireNotNull(context.contentResolver.openInputStream(uri))
        .bufferedReader()
        .use { reader ->
            val limit = 256_000
            // One character more than the limit is read so that oversized files are rejected.
            val text = CharArray(limit + 1).let { buffer ->
                val read = readNCharacters(reader, buffer)
                // An empty file or one over 256,000 characters is rejected, returning null.
                require(read in 1..limit)
                String(buffer, 0, read)
            }
            // Text that is not a profile is retried as a Pronto code, and that failure also gives
            // null.
            ProfileCodec.decode(text).getOrElse {
                val code = ProfileCodec.pronto(text).getOrThrow()
                // The device is read from the delegate's value at the moment of import.
                ProfileCodec.importedButton(code, importedRemote, device = importDeviceDelegate.value)
            }
        }
}.getOrNull()
