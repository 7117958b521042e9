/*
 * Defines the closed set of parsed voice intents as a sealed interface, so a `when` over
 * VoiceAction can cover every case, and each data class compares by value.
 */
package dev.ralvilia.data

/**
 * Structured voice intents. [target], where present, is a free-text device query.
 */
sealed interface VoiceAction {
    /**
     * A null `on` leaves the wanted power state unspecified in the action itself, just as a null
     * `muted` does for SetMute.
     */
    data class Power(val on: Boolean?, val target: String? = null) : VoiceAction

    /** Relative steps (+N / −N). */
    data class VolumeDelta(val delta: Int, val target: String? = null) : VoiceAction

    data class SetMute(val muted: Boolean?, val target: String? = null) : VoiceAction

    data class Channel(val delta: Int) : VoiceAction

    data class Media(val command: String) : VoiceAction

    data class SwitchInput(val input: String) : VoiceAction

    data class TypeText(val text: String, val target: String? = null) : VoiceAction

    data class Search(val query: String, val target: String? = null) : VoiceAction

    data class LaunchApp(val appName: String, val target: String? = null) : VoiceAction

    /** Switch the active controlled device. */
    data class SwitchDevice(val deviceQuery: String) : VoiceAction

    data class RunScene(val sceneQuery: String) : VoiceAction

    /**
     * Carries only the raw text, with no target or parsed fields.
     */
    data class Unrecognized(val rawText: String) : VoiceAction
}
