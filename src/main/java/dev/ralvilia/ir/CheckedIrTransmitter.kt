/*
 * Wraps three callbacks as an IrTransmitter; each send checks availability first, and an exception
 * from any callback becomes false, an empty list or FAILED.
 */
package dev.ralvilia.ir

class CheckedIrTransmitter(
    private val hasEmitter: () -> Boolean,
    private val frequencies: () -> List<IntRange>,
    private val transmit: (Int, IntArray) -> Unit,
) : IrTransmitter {
    override val available: Boolean get() = runCatching(hasEmitter).getOrDefault(false)
    override val carrierRanges: List<IntRange> get() = if (available) runCatching(frequencies).getOrDefault(emptyList()) else emptyList()

    override fun send(frame: IrFrame): SendResult {
        if (!available) return SendResult.UNSUPPORTED
        return runCatching {
            // A carrier outside every reported range is rejected before transmit runs; frequencies
            // is queried afresh here rather than through carrierRanges.
            if (frequencies().none { frame.carrierHz in it }) return@runCatching SendResult.UNSUPPORTED_CARRIER
            transmit(frame.carrierHz, frame.timings.toIntArray())
            SendResult.SENT
        }.getOrDefault(SendResult.FAILED)
    }
}
