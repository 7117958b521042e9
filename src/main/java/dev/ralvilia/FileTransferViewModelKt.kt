package dev.ralvilia

import dev.ralvilia.net.RemoteFile

/**
 * 32 MiB (33,554,432 bytes), typed Long for the range check on file sizes.
 */
private const val MAX_SCAN_IMAGE_BYTES = 32L * 1024 * 1024

private const val MAX_SCAN_IMPORT_BYTES = 128L * 1024 * 1024
const val MAX_BATCH_DOWNLOADS = 30

// Only non-empty images no larger than MAX_SCAN_IMAGE_BYTES can be imported as scans.
fun canImportScanImage(file: RemoteFile): Boolean =
    file.size in 1..MAX_SCAN_IMAGE_BYTES && fileMimeType(file.name).startsWith("image/")

private const val BUF = 64 * 1024
