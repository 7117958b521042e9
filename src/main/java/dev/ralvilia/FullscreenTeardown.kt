/*
 * Runs once when the fullscreen effect leaves composition, undoing its setup in a fixed order:
 * touch mode first cancels the pointer, then the lifecycle observer is detached and the system
 * bars are shown again. A null controller, activity or saved value skips only its own restore
 * step.
 */
package dev.ralvilia

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import dev.ralvilia.net.Frame

import kotlinx.serialization.json.JsonPrimitive

/** Tears down the fullscreen effect: release the touch drag, restore the bars/orientation. */
class FullscreenTeardown(
    val touch: Boolean,
    val model: DesktopViewModel,
    val lifecycle: Lifecycle,
    val observer: LifecycleEventObserver,
    val controller: WindowInsetsControllerCompat?,
    val previousBehavior: Int?,
    val previousOrientation: Int?,
    val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Touch mode: cancel the pointer before leaving fullscreen.
        if (touch) model.send(Frame.of("screen.pointer", "action" to JsonPrimitive("cancel")))
        lifecycle.removeObserver(observer)
        controller?.show(WindowInsetsCompat.Type.systemBars())
        // Restored only when a behavior was saved; otherwise the controller keeps whatever
        // behavior it has now.
        previousBehavior?.let { controller?.systemBarsBehavior = it }
        // A null saved orientation leaves the activity's current requested orientation unchanged.
        previousOrientation?.let { activity?.setRequestedOrientation(it) }
    }
}
