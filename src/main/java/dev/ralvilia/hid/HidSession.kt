/*
 * Owns the connection state. Each method overwrites one MutableStateFlow, and outside code sees
 * only the read-only view.
 */
package dev.ralvilia.hid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class HidSession {
    private val mutable = MutableStateFlow<HidState>(HidState.Initial)
    /**
     * StateFlow skips equal values, so calling disconnected twice notifies collectors only once.
     */
    val state: StateFlow<HidState> = mutable.asStateFlow()

    fun reset() { mutable.value = HidState.Initial }
    fun unavailable(reason: HidState.Reason) { mutable.value = HidState.Unavailable(reason) }
    fun registered() { mutable.value = HidState.Registered }
    fun connecting(host: HidHost) { mutable.value = HidState.Connecting(host) }
    fun connected(host: HidHost) { mutable.value = HidState.Connected(host) }
    fun disconnected() { mutable.value = HidState.Disconnected }
}
