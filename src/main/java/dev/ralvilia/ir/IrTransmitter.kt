package dev.ralvilia.ir

/**
 * Platform transmitter boundary. Core controllers speak only [IrFrame].
 */
interface IrTransmitter {

    /** Supported carrier frequency ranges in Hz. */
    val carrierRanges: List<IntRange>
        get() = emptyList()

    /** Whether the transmitter can send. */
    val available: Boolean

    /** Emit one carrier-on/carrier-off sequence. */
    fun send(frame: IrFrame): SendResult
}
