/*
 * Serializable app entry; construction throws IllegalArgumentException when id or name is blank.
 */
package dev.ralvilia.tv

import kotlinx.serialization.Serializable

@Serializable
data class TvApp(
    val id: String,
    val name: String,
) {
    init {
        require(id.isNotBlank()) { "App id must not be blank" }
        require(name.isNotBlank()) { "App name must not be blank" }
    }
}
