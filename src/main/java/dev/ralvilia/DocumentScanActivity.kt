package dev.ralvilia

/**
 * Prefixed with the package name so the key cannot clash with other packages' keys.
 */
const val SCAN_IMPORTED_IMAGES = "dev.ralvilia.scan.IMPORTED_IMAGES"
