/*
 * When the composition effect ends, it detaches the lifecycle observer from the activity and then
 * clears the gate.
 */
package dev.ralvilia

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class RiskGateTeardown(
    private val activity: MainActivity,
    private val observer: LifecycleEventObserver,
    private val gate: RiskGate,
) : DisposableEffectResult {
    override fun dispose() {
        activity.lifecycle.removeObserver(observer)
        gate.clear()
    }
}
