package dev.ralvilia

/**
 * Side effects a dispatch produces.
 */
sealed interface VoiceDispatchOutcome {
    /** The user explicitly switched active device. */
    data class Switched(val device: SwitcherDevice) : VoiceDispatchOutcome

    /** A command was carried out on the named target. */
    data class Executed(val targetName: String, val detail: String) : VoiceDispatchOutcome

    /** A target was identified but the command could not be carried out. */
    data class Failed(val reason: String) : VoiceDispatchOutcome

    /** No live target could be resolved from the spoken text. */
    data class Unrecognized(val rawText: String) : VoiceDispatchOutcome
}
