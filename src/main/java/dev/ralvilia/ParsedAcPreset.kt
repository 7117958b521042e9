/*
 * Immutable parsed preset; fan and temp may be null, and modifiers default to empty.
 */
package dev.ralvilia

data class ParsedAcPreset(
    val buttonName: String,
    val mode: String,
    val fan: String?,
    val temp: Int?,
    val modifiers: List<String> = emptyList(),
)
