/*
 * Immutable value of a root, a path and a page index, defaulting to empty and zero.
 */
package dev.ralvilia

internal data class Directory(val root: String = "", val path: String = "", val page: Int = 0)
