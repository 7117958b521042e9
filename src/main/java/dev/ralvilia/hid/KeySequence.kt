/*
 * Outcome holding either a list of Stroke values or, when Unsupported, an Int index.
 */
package dev.ralvilia.hid

sealed interface KeySequence {
    data class Supported(val strokes: List<Stroke>) : KeySequence
    data class Unsupported(val index: Int) : KeySequence
}
