/*
 * Holds three report descriptors as hex text and joins them, mouse, then keyboard, then consumer,
 * into a single byte array.
 */
package dev.ralvilia.hid

object HidDescriptor {
    const val MOUSE = 1
    const val KEYBOARD = 2
    const val CONSUMER = 3
    const val MOUSE_BYTES = 5
    const val KEYBOARD_BYTES = 8
    const val CONSUMER_BYTES = 2

    private val mouse = """
        05 01 09 02 A1 01 85 01 09 01 A1 00
        05 09 19 01 29 03 15 00 25 01 75 01 95 03 81 02
        75 05 95 01 81 03
        05 01 09 30 09 31 09 38 15 81 25 7F 75 08 95 03 81 06
        05 0C 0A 38 02 15 81 25 7F 75 08 95 01 81 06 C0 C0
    """
    private val keyboard = """
        05 01 09 06 A1 01 85 02
        05 07 19 E0 29 E7 15 00 25 01 75 01 95 08 81 02
        75 08 95 01 81 03
        19 00 29 65 15 00 25 65 75 08 95 06 81 00 C0
    """
    private val consumer = """
        05 0C 09 01 A1 01 85 03 15 00 26 FF 03
        19 00 2A FF 03 75 10 95 01 81 00 C0
    """

    /**
     * Splits on any whitespace, parses each token as base-16 and narrows it to a byte, so values
     * above 7F become negative. A malformed token throws NumberFormatException.
     */
    fun bytes(): ByteArray = (mouse + keyboard + consumer)
        .trim()
        .split(Regex("\\s+"))
        .map { it.toInt(16).toByte() }
        .toByteArray()
}
