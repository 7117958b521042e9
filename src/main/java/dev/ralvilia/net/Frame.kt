/*
 * Serializable frame carrying v, t, an optional id and a JSON object d.
 */
package dev.ralvilia.net

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

@Serializable
data class Frame(
    val v: Int,
    val t: String,
    val id: String? = null,
    val d: JsonObject,
) {
    companion object {
        /**
         * Sets v to 1 and id to null; duplicate keys keep the last value.
         */
        fun of(type: String, vararg values: Pair<String, JsonPrimitive>): Frame =
            Frame(1, type, null, JsonObject(values.toMap()))
    }
}
