/*
 * Hashes an id into a fixed-length blob file name and converts text to and from UTF-8 gzip bytes,
 * either in memory or into a file written beside the target and then moved over it.
 */
package dev.ralvilia

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

private const val INLINE_PROFILE_LIMIT = 16_384

internal fun blobFileName(id: String): String {
    // SHA-256 yields 32 bytes, so every id maps to 64 lowercase hex characters plus the suffix,
    // whatever its length or characters.
    val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray())
    return digest.joinToString("") { "%02x".format(it) } + ".json.gz"
}

internal fun gzipCompress(text: String): ByteArray {
    val output = ByteArrayOutputStream()
    OutputStreamWriter(GZIPOutputStream(output), Charsets.UTF_8).buffered().use { it.write(text) }
    return output.toByteArray()
}

internal fun gzipDecompress(bytes: ByteArray): String =
    InputStreamReader(GZIPInputStream(ByteArrayInputStream(bytes)), Charsets.UTF_8).buffered().use { it.readText() }

internal fun writeGzipAtomic(target: File, text: String) {
    target.parentFile?.mkdirs()
    // Write to a sibling temporary file first, then move it over the target.
    val temporary = File(target.parentFile, "${target.name}.tmp")
    // use closes the gzip stream, writing its trailer, before the rename below touches the file.
    OutputStreamWriter(GZIPOutputStream(FileOutputStream(temporary)), Charsets.UTF_8).buffered().use { it.write(text) }
    if (target.exists()) target.delete()
    if (!temporary.renameTo(target)) {
        temporary.copyTo(target, overwrite = true)
        temporary.delete()
    }
}
