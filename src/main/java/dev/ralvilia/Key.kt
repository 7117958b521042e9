/*
 * Holds a key's code string, an optional integer label and a repeat flag.
 */
package dev.ralvilia

internal data class Key(val code: String, val label: Int? = null, val repeats: Boolean = false)
