/*
 * Unregisters a lifecycle observer from its owner when the Compose effect is disposed, so it stops
 * receiving events and the owner no longer holds it.
 */
package dev.ralvilia

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverTeardown(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
