/*
 * Wraps scanLan as a no-argument function value: the constructor captures the scope, state
 * holders, discovery service and context, and each invoke passes them unchanged.
 */
package dev.ralvilia

import android.content.Context
import androidx.compose.runtime.MutableState
import dev.ralvilia.tv.DiscoveredTv
import dev.ralvilia.tv.TvDiscovery
import kotlinx.coroutines.CoroutineScope

internal class WifiTvSectionScanLan(
    private val scope: CoroutineScope,
    private val scanning: MutableState<Boolean>,
    private val tvDiscovery: TvDiscovery,
    private val errorMessage: MutableState<Int?>,
    private val context: Context,
    private val discovered: MutableState<List<DiscoveredTv>>,
    private val hasScanned: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        scanLan(scope, scanning, tvDiscovery, errorMessage, context, discovered, hasScanned)
    }
}
