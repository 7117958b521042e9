/*
 * Plays one IR press through the player with false as the second argument, returning the player's
 * send result.
 */
package dev.ralvilia

import dev.ralvilia.ir.IrPress
import dev.ralvilia.ir.PressPlayer
import dev.ralvilia.ir.SendResult

class PressSend(private val player: PressPlayer, private val press: IrPress) {

    suspend fun run(): SendResult = player.play(press, false)
}
