/*
 * Moves clipboard contents between the phone and a caller, as text or as Base64 PNG. To send,
 * text() reads the first clip item, or image() gives its content URI and encode() turns that URI
 * into Base64 PNG. To receive, placeText() sets text directly, while an image is checked and
 * cached by prepareImage(), whose URI is then handed to placeImage().
 */
package dev.ralvilia

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64

import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException

class PhoneClipboard(private val context: Context) {
    private fun manager(): ClipboardManager? =
        context.getSystemService(ClipboardManager::class.java)

    /**
     * Gives an empty string when there is no clipboard service, no clip, or no text in the first
     * item, and cuts text to 1,000,000 characters.
     */
    fun text(): String =
        manager()?.primaryClip?.takeIf { it.itemCount != 0 }?.getItemAt(0)?.text
            ?.toString()?.take(1_000_000).orEmpty()

    /**
     * Only content-scheme URIs are returned, and any other scheme gives null.
     */
    fun image(): Uri? =
        manager()?.primaryClip?.takeIf { it.itemCount != 0 }?.getItemAt(0)
            ?.uri?.takeIf { it.scheme == ContentResolver.SCHEME_CONTENT }

    @Throws(FileNotFoundException::class)
    fun encode(uri: Uri): String {
        val resolver = context.contentResolver
        // This first pass reads only the size, so an oversized image is rejected before its pixels
        // are allocated: 2000×2000 (4,000,000) passes, but 2001×2000 fails.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        requireNotNull(resolver.openInputStream(uri)).use { BitmapFactory.decodeStream(it, null, bounds) }
        require(
            bounds.outWidth > 0 && bounds.outHeight > 0 &&
                bounds.outWidth.toLong() * bounds.outHeight <= 4_000_000L,
        )
        // The stream is opened a second time because the first one was used up by the bounds pass.
        val bitmap = requireNotNull(resolver.openInputStream(uri)).use { requireNotNull(BitmapFactory.decodeStream(it)) }
        try {
            val png = ByteArrayOutputStream()
            check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, png))
            // The 4,194,304-byte cap is the same limit prepareImage applies to incoming PNGs.
            require(png.size() <= 4_194_304)
            return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
        } finally {
            // Runs in finally so the pixel memory is freed even when compress or the size check
            // throws.
            bitmap.recycle()
        }
    }

    fun placeText(value: String) {
        // Throws IllegalArgumentException when the clipboard service is unavailable.
        val clipboard = requireNotNull(manager())
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), value))
    }

    fun prepareImage(data: String): Uri {
        // Limits the input size before decoding, and Base64.decode throws IllegalArgumentException
        // on malformed input.
        require(data.length <= 6_291_456)
        val bytes = Base64.decode(data, Base64.DEFAULT)
        // Accept only PNG data, recognised by its 8-byte signature
        require(
            bytes.size in 8..4_194_304 &&
                bytes.copyOf(8).contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)),
        )
        val dir = File(context.cacheDir, "clipboard")
        check(dir.isDirectory || dir.mkdirs())
        // The name is fixed, so each received image overwrites the previous one.
        val file = File(dir, "received.png")
        file.writeBytes(bytes)
        // The authority must match a FileProvider declared for this path, otherwise getUriForFile
        // throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, "${context.packageName}.clipboard", file)
    }

    fun placeImage(uri: Uri) {
        val clipboard = requireNotNull(manager())
        clipboard.setPrimaryClip(
            ClipData.newUri(
                context.contentResolver,
                context.getString(R.string.clipboard_image_label),
                uri,
            ),
        )
    }
}
