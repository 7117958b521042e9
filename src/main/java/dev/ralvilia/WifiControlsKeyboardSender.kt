package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.net.Frame

// Reference to wifiControlsSend for frames sent from the controls.
class WifiControlsKeyboardSender(
    private val model: DesktopViewModel,
    private val message: MutableState<Int?>,
) : (Frame) -> Boolean {
    /**
     * Same behaviour as WifiControlsFrameSender: result and failure reporting both come from
     * wifiControlsSend.
     */
    override fun invoke(frame: Frame): Boolean = wifiControlsSend(model, message, frame)
}
