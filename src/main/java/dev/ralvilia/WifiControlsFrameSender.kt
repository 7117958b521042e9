package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.net.Frame

// Reference to wifiControlsSend for frames sent from the controls.
class WifiControlsFrameSender(
    private val model: DesktopViewModel,
    private val message: MutableState<Int?>,
) : (Frame) -> Boolean {
    /**
     * Passes on wifiControlsSend's result, and the same message state gets any failure.
     */
    override fun invoke(frame: Frame): Boolean = wifiControlsSend(model, message, frame)
}
