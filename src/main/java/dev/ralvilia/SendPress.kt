package dev.ralvilia

import dev.ralvilia.ir.IrPress
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.PressPlayer
import dev.ralvilia.ir.SendResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Any result other than SENT, including failures, yields false.
 */
internal suspend fun sendPress(transmitter: IrTransmitter, press: IrPress): Boolean =
    PressPlayer(transmitter).play(press, false) == SendResult.SENT

/**
 * Plays [signal] on [transmitter], one send at a time.
 *
 * The [sending] mutex keeps two presses from reaching the IR hardware at once.
 */
internal suspend fun sendPress(
    sending: Mutex,
    transmitter: IrTransmitter,
    held: Boolean,
    signal: IrPress,
): SendResult =
    sending.withLock {
        val player = PressPlayer(transmitter)
        // Held presses stay cancellable, so cancelling the caller can stop them, while unheld
        // presses always run to the end.
        if (held) player.play(signal, true) else playUnheld(player, signal)
    }
