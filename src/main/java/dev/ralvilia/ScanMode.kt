/*
 * Lists the three scanning modes: QR only, barcode and profile.
 */
package dev.ralvilia

enum class ScanMode { QR_ONLY, BARCODE, PROFILE }
