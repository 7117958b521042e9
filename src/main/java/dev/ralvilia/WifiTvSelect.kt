/*
 * Suspending action that selects the captured TV in the store by id.
 */
package dev.ralvilia

import dev.ralvilia.tv.WifiTvDevice

internal class WifiTvSelect(
    private val store: WifiTvStore,
    private val tv: WifiTvDevice
) {
    suspend operator fun invoke() {
        store.select(tv.id)
    }
}
