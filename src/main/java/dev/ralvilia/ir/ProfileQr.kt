/*
 * Packs a validated profile into numbered QR text frames and rebuilds it from scanned frames.
 * frames turns the profile into JSON, deflates it, Base64url-encodes the result and splits it into
 * chunks. Each chunk sits behind a header carrying its index, the frame count and a CRC-32 of the
 * compressed bytes. Assembler collects frames until all are present, then reverses those steps and
 * passes the JSON to ProfileCodec.decode.
 */
package dev.ralvilia.ir

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.InflaterInputStream

object ProfileQr {
    private const val LIMIT = 65_536
    private const val FRAME_CHARS = 900
    private const val MAX_FRAMES = 64
    /**
     * The header allows numbers of up to two digits, which is enough for the 64-frame cap.
     */
    private val header = Regex("RHP1/(\\d{1,2})/(\\d{1,2})/([0-9a-f]{8})")
    private val partChars = Regex("[A-Za-z0-9_-]{1,$FRAME_CHARS}")

    sealed interface Scan {
        data object Invalid : Scan
        data class Pending(val received: Int, val total: Int) : Scan
        data class Complete(val profile: RemoteProfile) : Scan
    }

    fun frames(profile: RemoteProfile, chunkSize: Int = FRAME_CHARS): List<String> {
        require(chunkSize in 32..FRAME_CHARS)
        val source = ProfileCodec.encode(profile).encodeToByteArray()
        // This cap applies to the uncompressed JSON bytes, the same limit the Assembler enforces
        // while inflating.
        require(source.size <= LIMIT) { "Profile exceeds QR import size" }
        val compressed = ByteArrayOutputStream().also { output ->
            DeflaterOutputStream(output).use { it.write(source) }
        }.toByteArray()
        val encoded = Base64.getUrlEncoder().withoutPadding().encodeToString(compressed)
        // At a chunk size of 900, 2,000 encoded characters become three parts of 900, 900 and 200
        // characters.
        val parts = encoded.chunked(chunkSize)
        require(parts.size in 1..MAX_FRAMES) { "Profile exceeds QR frame count" }
        val checksum = crc(compressed)
        // Each frame: "RHP1/<index>/<count>/<crc>" header line, then the payload chunk
        return parts.mapIndexed { index, part ->
            "RHP1/${index + 1}/${parts.size}/$checksum\n$part"
        }
    }

    class Assembler {
        private var expectedCrc: String? = null
        private var total = 0
        private val fragments = linkedMapOf<Int, String>()

        fun offer(value: String): Scan {
            // A frame may be at most one full chunk plus room for the header line and its newline.
            if (value.length > FRAME_CHARS + 32) return Scan.Invalid
            val sections = value.split('\n', limit = 2)
            if (sections.size != 2 || !partChars.matches(sections[1])) return Scan.Invalid
            val metadata = header.matchEntire(sections[0]) ?: return Scan.Invalid
            val index = metadata.groupValues[1].toInt()
            val count = metadata.groupValues[2].toInt()
            val checksum = metadata.groupValues[3]
            if (count !in 1..MAX_FRAMES || index !in 1..count) return Scan.Invalid
            // The first valid frame fixes the checksum and the count. For the rest of this
            // Assembler's life, any frame disagreeing with either is rejected.
            if (expectedCrc == null) {
                expectedCrc = checksum
                total = count
            } else if (expectedCrc != checksum || total != count) return Scan.Invalid
            val previous = fragments[index]
            // A repeated frame with identical content is accepted and leaves the received count
            // unchanged. Different content for an index already held is rejected.
            if (previous != null && previous != sections[1]) return Scan.Invalid
            fragments[index] = sections[1]
            if (fragments.size != total) return Scan.Pending(fragments.size, total)
            // Any failure here turns into Scan.Invalid, whether from Base64 decoding, a CRC
            // mismatch, the size cap, malformed UTF-8 or profile validation.
            return runCatching {
                val encoded = (1..total).joinToString("") { fragments.getValue(it) }
                val compressed = Base64.getUrlDecoder().decode(encoded)
                require(crc(compressed) == expectedCrc)
                val source = InflaterInputStream(ByteArrayInputStream(compressed)).use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // Inflation fails as soon as the output would grow past LIMIT bytes.
                        require(output.size() + read <= LIMIT)
                        output.write(buffer, 0, read)
                    }
                    output.toByteArray().decodeToString(throwOnInvalidSequence = true)
                }
                Scan.Complete(ProfileCodec.decode(source).getOrThrow())
            }.getOrDefault(Scan.Invalid)
        }
    }

    private fun crc(bytes: ByteArray): String {
        val crc = CRC32().apply { update(bytes) }
        // The checksum is lowercase hex padded to eight digits, so 0x1A2B becomes 00001a2b, which
        // matches the header pattern.
        return crc.value.toString(16).padStart(8, '0')
    }
}
