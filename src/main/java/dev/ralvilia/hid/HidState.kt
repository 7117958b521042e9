/*
 * Connection states a controller can report. Unavailable carries one of four reasons, and
 * Connecting and Connected carry the host.
 */
package dev.ralvilia.hid

sealed interface HidState {
    data object Initial : HidState
    data class Unavailable(val reason: Reason) : HidState
    data object Registered : HidState
    data class Connecting(val host: HidHost) : HidState
    data class Connected(val host: HidHost) : HidState
    data object Disconnected : HidState

    enum class Reason { PERMISSION, PROFILE, DISABLED, VERSION }
}
