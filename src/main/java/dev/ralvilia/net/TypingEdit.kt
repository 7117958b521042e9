package dev.ralvilia.net

import kotlinx.serialization.json.JsonPrimitive

/** One atomic IME edit: delete [remove] code points before the cursor, then type [text]. */
data class TypingEdit(
    val remove: Int,
    val text: String,
) {
    fun frame(): Frame =
        Frame.of(
            "key.edit",
            "remove" to JsonPrimitive(remove),
            "text" to JsonPrimitive(text),
        )
}
