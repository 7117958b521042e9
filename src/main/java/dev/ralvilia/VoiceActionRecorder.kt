package dev.ralvilia

// Adds a voice action to the history with the default timestamp.
internal suspend fun recordVoiceAction(history: ActionHistory, type: String, target: String, ok: Boolean) {
    // Failed actions are recorded too; ok only marks the outcome.
    history.record(type, target, ok)
}

/**
 * Does nothing with the action, name or sent flag it receives.
 */
internal class VoiceActionRecorder {
    suspend operator fun invoke(action: String, name: String, sent: Boolean) {}
}
