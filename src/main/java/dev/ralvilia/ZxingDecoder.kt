/*
 * Reads a barcode from one luma frame by wrapping the whole frame as a luminance source,
 * binarizing it with HybridBinarizer and passing it to a shared MultiFormatReader with TRY_HARDER
 * set. It returns null when the frame has no readable code.
 */
package dev.ralvilia

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

/**
 * The zxing-core implementation of [ScanDecoder]. A single reused [MultiFormatReader], reset after
 * each decode.
 */
internal class ZxingDecoder : ScanDecoder {
    private val reader = MultiFormatReader()

    override fun decode(frame: LumaFrame, qrOnly: Boolean): String? {
        val hints = mutableMapOf<DecodeHintType, Any>(DecodeHintType.TRY_HARDER to true)
        // With qrOnly set, only QR codes are searched for. Otherwise the reader tries all of its
        // formats.
        if (qrOnly) hints[DecodeHintType.POSSIBLE_FORMATS] = listOf<BarcodeFormat>(BarcodeFormat.QR_CODE)
        val source = PlanarYUVLuminanceSource(
            frame.bytes, frame.width, frame.height, 0, 0, frame.width, frame.height, false,
        )
        return try {
            reader.decode(BinaryBitmap(HybridBinarizer(source)), hints).text
        } catch (_: ReaderException) {
            null                                  // no code found in this frame
        } finally {
            // This runs in finally, so the shared reader is reset after every decode, whether it
            // succeeded or threw.
            reader.reset()
        }
    }
}
