package dev.ralvilia

import dev.ralvilia.ir.IrPress
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.PressPlayer
import dev.ralvilia.ir.SendResult

/**
 * Any result other than SENT, including failures, yields false.
 */
internal suspend fun sendPress(transmitter: IrTransmitter, press: IrPress): Boolean =
    PressPlayer(transmitter).play(press, false) == SendResult.SENT
