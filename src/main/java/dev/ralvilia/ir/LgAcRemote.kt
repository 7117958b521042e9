package dev.ralvilia.ir

/** Reconciles desired air-conditioner state with the stateless IR stream it transmits. */
class LgAcRemote(
    private val transmitter: IrTransmitter,
    private val pause: (Long) -> Unit = { Thread.sleep(it) },
) {

    /** The effective state known to have been emitted successfully. It is invalidated on failure. */
    var lastSent: AcState? = null
        private set

    fun send(state: AcState): SendResult {
        val effective = LgAc.effective(state)
        val commands = LgAc.commands(effective, lastSent)
        for (i in commands.indices) {
            val result = transmitter.send(LgAc.frame(commands[i]))
            // Any failure clears lastSent, so the next send assumes the unit is off and resends
            // every command.
            if (result !== SendResult.SENT) {
                lastSent = null
                return result
            }
            // Waits 110 ms between frames, but not after the last.
            if (i < commands.lastIndex) pause(110)
        }
        lastSent = effective
        return SendResult.SENT
    }
}
