/*
 * Helpers for file transfers: opening a file for writing, either appending or truncating, and
 * hashing a file's contents as it streams in 64 KiB chunks.
 */
package dev.ralvilia.net

import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest

/**
 * With append false, any existing contents are discarded.
 */
internal fun File.output(append: Boolean): FileOutputStream = FileOutputStream(this, append)

/** Lowercase hex SHA-256 of the file's contents. */
internal fun checksum(file: File): String {
    val sha256 = MessageDigest.getInstance("SHA-256")
    file.inputStream().use { input ->
        val buffer = ByteArray(64 * 1024)
        while (true) {
            val read = input.read(buffer)
            // A negative count means end of file.
            if (read < 0) break
            sha256.update(buffer, 0, read)
        }
    }
    // SHA-256 gives 32 bytes, and each byte becomes two padded hex digits, so the result is always
    // 64 characters.
    return sha256.digest().joinToString("") { "%02x".format(it) }
}
