/*
 * Launches an app on the active Wi-Fi TV after a local-IPv4 host check, logs the outcome through
 * record, and sets errorMessage to a string resource id on failure.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.net.isLocalIpv4
import dev.ralvilia.tv.TvApp
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice

internal suspend fun launchWifiTvApp(
    active: WifiTvDevice,
    tvClient: WifiTvClient,
    app: TvApp,
    record: (String, String, Boolean) -> Unit,
    errorMessage: MutableState<Int?>,
) {
    // Cleared first so an earlier error does not outlive a successful launch.
    errorMessage.value = null
    if (!isLocalIpv4(active.host)) { errorMessage.value = R.string.tv_wifi_lan_only_error; return }
    val ok = tvClient.launchApp(active, app.id)
    record("tv.press", "${active.name}:${app.name}", ok)
    if (!ok) errorMessage.value = R.string.tv_wifi_command_failed
}
