/*
 * Enumerates five step kinds, which kotlinx serialization encodes by their constant names.
 */
package dev.ralvilia.data

import kotlinx.serialization.Serializable

@Serializable
enum class StepKind { IR, TV, COMPUTER, WAKE, WAIT }
