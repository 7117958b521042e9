package dev.ralvilia.ir

import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

class EmitterTestRun(
    private val transmitter: IrTransmitter,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    val visible: Boolean get() = transmitter.available
    val ranges: List<IntRange> get() = transmitter.carrierRanges

    suspend fun start(): SendResult {
        if (!visible) return SendResult.UNSUPPORTED
        val allowed = ranges
        // Prefer 38 kHz when supported, otherwise fall back to the start of the first range.
        val safeCarrier = if (allowed.any { 38_000 in it }) 38_000 else allowed.firstOrNull()?.first
            ?: return SendResult.UNSUPPORTED_CARRIER
        // The same frame object is reused for every repeat of the test.
        val burst = IrFrame(safeCarrier, listOf(8_000, 4_000, 8_000))
        // Repeat the burst roughly every 100 ms until a send fails or the timeout ends the test.
        return withTimeoutOrNull(30_000) {
            while (true) {
                val started = clock()
                val result = transmitter.send(burst)
                if (result != SendResult.SENT) return@withTimeoutOrNull result
                // Subtracts the time spent sending so bursts start about 100 ms apart; a 130 ms
                // send still waits 1 ms.
                delay((100 - (clock() - started)).coerceAtLeast(1))
            }
            // The loop only exits by returning, so this never runs; a 30 s timeout gives null,
            // which becomes SENT.
            @Suppress("UNREACHABLE_CODE") SendResult.SENT
        } ?: SendResult.SENT
    }
}
