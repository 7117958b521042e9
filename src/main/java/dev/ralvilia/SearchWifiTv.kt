/*
 * Sends keyboardText as a search query to the active TV after clearing both messages and checking
 * that the host is local IPv4, then logs the outcome through record.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.net.isLocalIpv4
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice

internal suspend fun searchWifiTv(
    active: WifiTvDevice,
    tvClient: WifiTvClient,
    record: (String, String, Boolean) -> Unit,
    errorMessage: MutableState<Int?>,
    statusNotice: MutableState<Int?>,
    keyboardText: MutableState<String>,
) {
    errorMessage.value = null
    statusNotice.value = null
    if (!isLocalIpv4(active.host)) { errorMessage.value = R.string.tv_wifi_lan_only_error; return }
    val ok = tvClient.search(active, keyboardText.value)
    record("tv.press", "${active.name}:search", ok)
    // Only errorMessage is set here, so statusNotice stays cleared whether the search succeeds or
    // fails.
    if (!ok) errorMessage.value = R.string.tv_wifi_command_failed
}
