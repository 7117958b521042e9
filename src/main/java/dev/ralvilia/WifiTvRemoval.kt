package dev.ralvilia

import dev.ralvilia.tv.WifiTvDevice

/**
 * Forget a stored network TV.
 */
internal suspend fun removeWifiTvDevice(store: WifiTvStore, victim: WifiTvDevice) {
    // Removal matches on id alone; no other field of the device is compared.
    store.remove(victim.id)
}
