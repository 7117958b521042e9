package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.net.isLocalIpv4
import dev.ralvilia.tv.TvDeviceInfo
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice

/**
 * Loads the device info for a TV opened in the control view. A non-LAN address
 * shows the LAN-only message, a failed request the generic command error.
 */
internal class WifiTvDeviceInfoLoad(
    private val active: WifiTvDevice,
    private val client: WifiTvClient,
    private val errorMessage: MutableState<Int?>,
    private val deviceInfo: MutableState<TvDeviceInfo?>
) {
    suspend operator fun invoke() {
        // Cleared on every attempt so an earlier message does not linger.
        errorMessage.value = null
        // Hosts outside the LAN are never requested.
        if (!isLocalIpv4(active.host)) {
            errorMessage.value = R.string.tv_wifi_lan_only_error
            return
        }
        val info = client.deviceInfo(active)
        // A null result means the request failed; the previously loaded info is left as it was.
        if (info == null) {
            errorMessage.value = R.string.tv_wifi_command_failed
        } else {
            deviceInfo.value = info
        }
    }
}
