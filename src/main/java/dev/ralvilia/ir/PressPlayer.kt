package dev.ralvilia.ir

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Plays [IrPress]. The initial burst is sent without cancellation; repeats of a held press are
 * scheduled from the start of the initial transmit.
 */
class PressPlayer(
    private val transmitter: IrTransmitter,
    private val nowMicros: () -> Long = { System.nanoTime() / 1_000L },
) {

    /** Emit the press. A non-held press performs exactly one transmit before returning. */
    suspend fun play(press: IrPress, held: Boolean): SendResult {
        val initial = firstBurst(press)
        val firstStart = nowMicros()
        val sent = withContext(NonCancellable) { transmitter.send(initial) }
        if (!held || sent !== SendResult.SENT) return sent
        // The burst already holds minimumFrames frames, so the next repeat is due at periodUs +
        // repeatPeriodUs × (minimumFrames - 1) after firstStart.
        var nextRepeat = firstStart + press.periodUs + press.repeatPeriodUs.toLong() * (press.minimumFrames - 1)
        while (coroutineContext.isActive) {
            // Rounds up to whole milliseconds with a minimum of 1, so an overdue repeat still
            // suspends.
            delay(((nextRepeat - nowMicros() + 999) / 1_000).coerceAtLeast(1))
            val started = nowMicros()
            val result = transmitter.send(press.repeat)
            if (result !== SendResult.SENT) return result
            // If transmit or drift occupies the nominal interval, fire as soon as the next frame is legal.
            nextRepeat = started + press.repeatPeriodUs
        }
        return sent
    }

    /**
     * Joins [IrPress.first] and `minimumFrames - 1` repeats into one frame, padding the gaps so
     * each frame starts at its press period.
     */
    private fun firstBurst(press: IrPress): IrFrame {
        if (press.minimumFrames == 1) return press.first
        val timings = press.first.timings.toMutableList()
        var previous = press.first
        repeat(press.minimumFrames - 1) { index ->
            val targetPeriod = if (index == 0) press.periodUs else press.repeatPeriodUs
            // Clamped to 1 when a frame outlasts its period.
            val low = (targetPeriod - previous.durationUs).coerceAtLeast(1)
            // An even count ends on a space, which absorbs the gap. An odd count ends on a mark,
            // so the gap becomes a new space.
            if (timings.size % 2 == 0) timings[timings.lastIndex] = timings.last() + low else timings += low
            timings += press.repeat.timings
            previous = press.repeat
        }
        return IrFrame(press.first.carrierHz, timings)
    }
}
