/*
 * Serializable scene with an id, name, step list and a favorite flag defaulting to false.
 */
package dev.ralvilia.data

import kotlinx.serialization.Serializable

@Serializable
data class Scene(
    val id: String,
    val name: String,
    val favorite: Boolean = false,
    val steps: List<SceneStep>,
)
