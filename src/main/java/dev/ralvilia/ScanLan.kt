package dev.ralvilia

import android.content.Context
import android.net.wifi.WifiManager
import androidx.compose.runtime.MutableState
import dev.ralvilia.tv.DiscoveredTv
import dev.ralvilia.tv.TvDiscovery
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Searches the LAN for TVs over SSDP in [scope]. While it runs [scanning] is set; the TVs found
 * replace [discovered], and [hasScanned] tells the section a search has finished, so an empty
 * result can say nothing was found.
 */
internal fun scanLan(
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    tvDiscovery: TvDiscovery,
    errorMessage: MutableState<Int?>,
    context: Context,
    discovered: MutableState<List<DiscoveredTv>>,
    hasScanned: MutableState<Boolean>,
) {
    errorMessage.value = null
    scanning.value = true
    scope.launch {
        // Wi-Fi drivers may filter multicast traffic to save power; the lock keeps SSDP traffic
        // flowing while the search runs.
        val lock = (context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createMulticastLock("ralvilia-ssdp")
            ?.apply { setReferenceCounted(false) }
        try {
            lock?.acquire()
            discovered.value = tvDiscovery.discover()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The previous results stay, as with the app list.
            errorMessage.value = R.string.tv_wifi_command_failed
        } finally {
            lock?.release()
            scanning.value = false
            hasScanned.value = true
        }
    }
}
