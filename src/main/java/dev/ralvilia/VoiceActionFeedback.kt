/*
 * Holds a text label paired with a recognized flag.
 */
package dev.ralvilia

data class VoiceActionFeedback(val label: String, val recognized: Boolean)
