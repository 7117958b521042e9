/*
 * Declares a FileProvider subclass that adds no members of its own.
 */
package dev.ralvilia

import androidx.core.content.FileProvider

class ScanFileProvider : FileProvider()
