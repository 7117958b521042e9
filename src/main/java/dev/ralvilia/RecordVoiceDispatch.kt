package dev.ralvilia

/** Logs a voice-driven action into the history, noting whether it succeeded. */
internal suspend fun recordVoiceDispatch(history: ActionHistory, type: String, target: String, ok: Boolean) {
    // Failed dispatches are logged too; ok only marks the outcome.
    history.record(type, target, ok)
}
