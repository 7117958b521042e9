/*
 * Sends one named button over IR and reports whether it went out. Power buttons on AC-protocol
 * profiles become an AcState, and other buttons play the profile's stored press. Every attempt is
 * recorded as "ir.press" with the profile name and the result.
 */
package dev.ralvilia

import dev.ralvilia.ir.AcState
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.LgAc
import dev.ralvilia.ir.LgAcRemote
import dev.ralvilia.ir.PressPlayer
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.SendResult

internal class VoiceActionIrSender(
    private val transmitter: IrTransmitter,
    private val recordAction: suspend (String, String, Boolean) -> Unit
) {
    suspend operator fun invoke(profile: RemoteProfile, buttonName: String): Boolean {
        // Power buttons on LG28_WALL profiles are sent as a full AC state instead of a stored button code.
        val sent = if (profile.acProtocol == LgAc.ID && buttonName in setOf("POWER", "ON", "OFF")) {
            // POWER and ON both build AcState(true), and only OFF builds AcState(false).
            LgAcRemote(transmitter)
                .send(AcState(buttonName != "OFF"))
                .let { it == SendResult.SENT }
        } else {
            // A button with no stored press yields false without transmitting.
            profile.press(buttonName)?.let {
                PressPlayer(transmitter).play(it, false) == SendResult.SENT
            } ?: false
        }
        recordAction("ir.press", profile.name, sent)
        return sent
    }
}
