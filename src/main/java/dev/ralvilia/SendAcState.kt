/*
 * Sends an air-conditioner state for a scene step over IR and reports whether it went out.
 */
package dev.ralvilia

import dev.ralvilia.data.SceneStep
import dev.ralvilia.ir.AcState
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.LgAcRemote
import dev.ralvilia.ir.SendResult

internal fun sendAcState(transmitter: IrTransmitter, step: SceneStep): Boolean {
    val remote = LgAcRemote(transmitter)
    // The state is built from whether the command differs from "OFF" exactly; the check is
    // case-sensitive. Only SENT counts as success.
    return remote.send(AcState(step.command != "OFF")) == SendResult.SENT
}
