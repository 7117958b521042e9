package dev.ralvilia

import dev.ralvilia.ir.IrPress
import dev.ralvilia.ir.PressPlayer
import dev.ralvilia.ir.SendResult

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Plays [signal] as a press that is not held, shielded from cancellation. */
internal suspend fun playUnheld(player: PressPlayer, signal: IrPress): SendResult =
    withContext(NonCancellable) {
        // Cancelling the caller does not cut this send short, so the sending mutex stays held
        // until play returns.
        player.play(signal, false)
    }
