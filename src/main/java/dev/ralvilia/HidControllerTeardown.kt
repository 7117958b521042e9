/*
 * When a Compose effect is disposed, clears the view model's input state, then closes the
 * controller.
 */
package dev.ralvilia

import androidx.compose.runtime.DisposableEffectResult

internal class HidControllerTeardown(
    private val model: HidViewModel,
    private val controller: AndroidHidController,
) : DisposableEffectResult {
    override fun dispose() {
        model.clear()
        controller.close()
    }
}
