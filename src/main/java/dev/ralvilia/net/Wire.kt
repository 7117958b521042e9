package dev.ralvilia.net

import kotlinx.serialization.json.Json

/**
 * The wire protocol's single source of truth. Every cross-device message is a
 * single JSON text frame ([Frame]), and [decode] accepts one ONLY if it
 * satisfies ALL of: size <= [MAX_FRAME], v == 1, `t` is in [types], and `id`
 * is either absent or 1..80 characters long. Anything else -- oversized,
 * malformed JSON, an unknown protocol version, or an unrecognized message
 * type -- is rejected whole (Result.failure), never partially interpreted.
 * `explicitNulls = false` keeps the encoded form minimal (absent body/id stay
 * absent rather than serialized as null).
 */
object Wire {
    /**
     * 8 * 1024 * 1024 = 8,388,608. Compared with text.length, this counts UTF-16 chars, not bytes.
     */
    const val MAX_FRAME = 8 * 1024 * 1024

    // Every message type "t" accepted in either direction.
    val types: Set<String> = setOf(
        "movie.cmd",
        "movie.result",
        "hello",
        "welcome",
        "error",
        "mouse.move",
        "mouse.button",
        "mouse.scroll",
        "key.text",
        "key.press",
        "key.combo",
        "media.cmd",
        "present.cmd",
        "power.cmd",
        "clip.get",
        "clip.data",
        "clip.set",
        "app.list",
        "app.launch",
        "ping",
        "pong",
        "clip.history",
        "clip.history.data",
        "clip.use",
        "clip.pin",
        "clip.delete",
        "link.open",
        "meeting.cmd",
        "cmd.list",
        "cmd.run",
        "cmd.result",
        "fs.list",
        "screen.pointer",
        "key.edit",
        "screen.capture",
        "screen.image",
        "notif.post",
        "proximity.arm",
        "proximity.state",
    )

    private val json = Json {
        explicitNulls = false
    }

    fun decode(text: String): Result<Frame> = runCatching {
        // The size check comes before parsing, so an oversized frame is never parsed. runCatching
        // turns any failure here into Result.failure.
        require(text.length <= MAX_FRAME)
        validate(json.decodeFromString(Frame.serializer(), text))
    }

    fun encode(frame: Frame): String {
        // Unlike decode, an invalid frame throws IllegalArgumentException here rather than
        // returning a failure.
        validate(frame)
        return json.encodeToString(Frame.serializer(), frame)
    }

    private fun validate(frame: Frame): Frame {
        require(frame.v == 1) { "Unknown protocol version" }
        require(frame.t in types) { "Unknown message type" }
        // An absent id passes, but an empty id ("") is rejected, as is one of 81+ characters.
        require(frame.id == null || frame.id.length in 1..80)
        return frame
    }
}
