package dev.ralvilia.net

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Lenient accessors for JSON fields; missing or non-string values are skipped. */
fun JsonObject.text(key: String): String =
    (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content.orEmpty()

/**
 * Non-string elements are dropped one by one, and a missing or non-array field gives an empty
 * list.
 */
fun JsonObject.strings(key: String): List<String> =
    ((this[key] as? JsonArray)
        ?.mapNotNull { (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content })
        .orEmpty()
