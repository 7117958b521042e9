/*
 * Types keyboardText on the active TV after clearing both messages and checking that the host is
 * local IPv4, then logs the outcome through record under the "text" label.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.net.isLocalIpv4
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice

internal suspend fun sendTypedWifiTv(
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
    val ok = tvClient.sendText(active, keyboardText.value)
    record("tv.press", "${active.name}:text", ok)
    // The text is cleared only after a successful send, so failed input stays in place to retry.
    if (ok) keyboardText.value = "" else errorMessage.value = R.string.tv_wifi_command_failed
}
