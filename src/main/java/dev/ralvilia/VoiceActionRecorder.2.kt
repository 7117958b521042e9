package dev.ralvilia

/**
 * Does nothing with the action, name or sent flag it receives.
 */
internal class VoiceActionRecorder {
    suspend operator fun invoke(action: String, name: String, sent: Boolean) {}
}
