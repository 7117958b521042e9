/*
 * Adapts the platform ConsumerIrManager to IrTransmitter by delegating to a CheckedIrTransmitter.
 * That transmitter is built from three lambdas: one checks for an emitter, one reports carrier
 * ranges and one transmits.
 */
package dev.ralvilia

import android.content.Context
import android.hardware.ConsumerIrManager
import dev.ralvilia.ir.CheckedIrTransmitter
import dev.ralvilia.ir.IrTransmitter

class ConsumerIrTransmitter(context: Context) : IrTransmitter by checked(context) {
    companion object {
        // Without the system IR service there is no emitter and no carrier range.
        private fun checked(context: Context): IrTransmitter {
            val manager = context.getSystemService(ConsumerIrManager::class.java)
            return CheckedIrTransmitter(
                { manager != null && manager.hasIrEmitter() },
                {
                    // Each platform carrier range becomes an inclusive IntRange, and a null
                    // manager yields an empty list.
                    manager?.carrierFrequencies
                        ?.map { IntRange(it.minFrequency, it.maxFrequency) }
                        .orEmpty()
                },
                { hz: Int, pattern: IntArray ->
                    requireNotNull(manager).transmit(hz, pattern)
                },
            )
        }
    }
}
