/*
 * Contract for a HID link: exposes connection state, lists and connects hosts, sends reports, and
 * is closable.
 */
package dev.ralvilia.hid

import kotlinx.coroutines.flow.StateFlow

interface HidController : AutoCloseable {
    val state: StateFlow<HidState>
    fun start()
    fun hosts(): List<HidHost>
    fun connect(host: HidHost)
    fun disconnect()
    fun send(report: Report): Boolean
}
