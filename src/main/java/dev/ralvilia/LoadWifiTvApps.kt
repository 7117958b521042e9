/*
 * Loads the active TV's app list into apps, keeping loadingApps true while the request runs and
 * setting errorMessage to a string resource id for a non-local host or a failed listing.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.net.isLocalIpv4
import dev.ralvilia.tv.TvApp
import dev.ralvilia.tv.WifiTvClient
import dev.ralvilia.tv.WifiTvDevice
import java.util.concurrent.CancellationException

internal suspend fun loadWifiTvApps(
    active: WifiTvDevice,
    tvClient: WifiTvClient,
    errorMessage: MutableState<Int?>,
    loadingApps: MutableState<Boolean>,
    apps: MutableState<List<TvApp>>,
) {
    if (!isLocalIpv4(active.host)) { errorMessage.value = R.string.tv_wifi_lan_only_error; return }
    loadingApps.value = true
    try {
        errorMessage.value = null
        try {
            apps.value = tvClient.listApps(active)
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a command failure; on any
            // other exception, apps keeps its previous list.
            throw e
        } catch (e: Exception) {
            errorMessage.value = R.string.tv_wifi_command_failed
        }
    } finally {
        loadingApps.value = false
    }
}
