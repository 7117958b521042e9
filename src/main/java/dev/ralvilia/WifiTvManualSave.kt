/*
 * Saves a manually entered Wi-Fi TV, selects it by id, then resets every manual-entry form field
 * and flag. The store calls run first, so if save or select throws, the form keeps its input and
 * stays as it is.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.tv.WifiTvDevice
import dev.ralvilia.tv.WifiTvProtocol

internal class WifiTvManualSave(
    private val store: WifiTvStore,
    private val device: WifiTvDevice,
    private val protocol: WifiTvProtocol,
    private val manualName: MutableState<String>,
    private val manualHost: MutableState<String>,
    private val manualPort: MutableState<String>,
    private val customPortEdited: MutableState<Boolean>,
    private val manualMac: MutableState<String>,
    private val showManual: MutableState<Boolean>,
    private val formError: MutableState<Boolean>,
    private val formLanError: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        store.save(device)
        store.select(device.id)
        manualName.value = ""
        manualHost.value = ""
        // Reset the port to the protocol's default for the next entry.
        manualPort.value = protocol.defaultPort.toString()
        // The edited flag is cleared together with the port reset above, so the next entry starts
        // from the protocol default again.
        customPortEdited.value = false
        manualMac.value = ""
        showManual.value = false
        formError.value = false
        formLanError.value = false
    }
}
