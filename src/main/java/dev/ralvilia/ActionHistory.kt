package dev.ralvilia

import android.content.Context
import dev.ralvilia.net.Frame
import dev.ralvilia.net.Wire
import kotlinx.coroutines.flow.Flow

/** Local history of actions sent from the app. */
class ActionHistory(private val dao: ActionDao) {
    constructor(context: Context) : this(RemoteDatabase.get(context).actions())

    val records: Flow<List<ActionRecord>> = dao.observe()

    /** Record an action from a wire frame (ignores handshake and high-rate input/screen frames). */
    suspend fun record(frame: Frame, target: String, sent: Boolean, now: Long = System.currentTimeMillis()) {
        // Unknown or noisy frame types are dropped silently, whereas the string overload throws.
        if (frame.t !in Wire.types || frame.t in NOISY) return
        record(frame.t, target, sent, now)
    }

    /** Record an action by its type label; wire types and a few non-wire action types are accepted. */
    suspend fun record(type: String, target: String, sent: Boolean, now: Long = System.currentTimeMillis()) {
        // Any other type throws IllegalArgumentException.
        require(type in Wire.types || type in OTHER_TYPES)
        dao.append(
            ActionRecord(
                type = type,
                target = target.take(100),
                timestamp = now,
                result = if (sent) "queued" else "failed",
            )
        )
    }

    suspend fun clear() = dao.clear()

    companion object {
        private val NOISY = setOf("hello", "ping", "pong", "mouse.move", "mouse.scroll", "screen.capture", "screen.pointer", "key.edit")
        private val OTHER_TYPES = setOf("ir.press", "hid.click", "hid.key", "hid.media", "wake", "tv.press", "voice.cmd")
    }
}
