package dev.ralvilia

import androidx.lifecycle.ViewModel
import dev.ralvilia.ir.IrTransmitter

/**
 * Exposes the [IrTransmitter] capability to the UI.
 */
class CapabilityViewModel(transmitter: IrTransmitter) : ViewModel() {
    /**
     * Read once at construction; later availability changes are not reflected here.
     */
    val showIr: Boolean = transmitter.available
}
