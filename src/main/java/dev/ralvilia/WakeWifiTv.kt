/*
 * Asks tvClient to wake the active TV by its MAC address without any host check, then sets
 * statusNotice on success or errorMessage on failure, both as string resource ids.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice

internal suspend fun wakeWifiTv(
    tvClient: WifiTvClient,
    active: WifiTvDevice,
    errorMessage: MutableState<Int?>,
    statusNotice: MutableState<Int?>,
) {
    errorMessage.value = null
    statusNotice.value = null
    if (tvClient.wake(active.macAddress)) {
        statusNotice.value = R.string.tv_wifi_wake_sent
    } else {
        errorMessage.value = R.string.tv_wifi_command_failed
    }
}
