package dev.ralvilia

/**
 * One page of a computer folder listing. [more] says a next page exists and [limited] that a search
 * stopped early; a plain list of received files has neither.
 */
internal data class Listing(
    val entries: List<FileEntry>,
    val more: Boolean = false,
    val limited: Boolean = false,
)
