/*
 * Rejects frames whose size doesn't match their byte count, then decodes the rest and drops text
 * that is blank or longer than 128000 characters.
 */
package dev.ralvilia

class ScanProcessor(private val decoder: ScanDecoder, private val qrOnly: Boolean) {
    fun process(frame: LumaFrame): String? {
        if (frame.width <= 0 || frame.height <= 0 || frame.width.toLong() * frame.height != frame.bytes.size.toLong()) return null
        return decoder.decode(frame, qrOnly)?.takeIf { it.isNotBlank() && it.length <= 128000 }
    }
}
