/*
 * Looks up the encoder for a model, encodes the AcState into an IrFrame and sends it; lastSent
 * changes only when the result is SENT.
 */
package dev.ralvilia.ir

class AcRemote(
    private val transmitter: IrTransmitter,
    private val supported: Map<String, (AcState) -> IrFrame>,
) {
    var lastSent: AcState? = null
        private set

    fun send(model: String, state: AcState): SendResult {
        val encoder = supported[model] ?: return SendResult.UNSUPPORTED
        return transmitter.send(encoder(state)).also {
            if (it == SendResult.SENT) lastSent = state
        }
    }
}
