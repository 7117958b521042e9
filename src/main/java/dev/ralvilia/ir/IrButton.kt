/*
 * Builds an IrPress from a stored button: named protocols go to Encoders with the command, and RAW
 * uses the button's carrier and timings as frames.
 */
package dev.ralvilia.ir

import kotlin.math.max
import kotlinx.serialization.Serializable

@Serializable
data class IrButton(
    val command: Int? = null,
    val carrierHz: Int? = null,
    val timings: List<Int> = emptyList(),
    val repeat: List<Int> = emptyList(),
    val signalProtocol: String? = null,
    val signalAddress: Int? = null,
) {
    fun press(protocol: Protocol, address: Int, toggle: Boolean): IrPress {
        // The button's protocol name overrides the caller's; an unknown name makes valueOf throw.
        val buttonProtocol = signalProtocol?.let(Protocol::valueOf) ?: protocol
        if (buttonProtocol != Protocol.RAW) {
            require(carrierHz == null && timings.isEmpty() && repeat.isEmpty())
            return Encoders.encode(
                buttonProtocol,
                signalAddress ?: address,
                requireNotNull(command),
                toggle,
            )
        }
        // RAW buttons must not carry encoder fields.
        require(command == null && signalAddress == null)
        val carrier = requireNotNull(carrierHz)
        val first = IrFrame(carrier, timings)
        // Without a repeat pattern the first frame is resent; for example, a longest frame of
        // 150,000 µs gives a period of 160,000.
        val held = if (repeat.isEmpty()) first else IrFrame(carrier, repeat)
        // Period is at least 110 ms, or the longest frame plus 10 ms.
        return IrPress(first, held, max(110_000, max(first.durationUs, held.durationUs) + 10_000))
    }
}
