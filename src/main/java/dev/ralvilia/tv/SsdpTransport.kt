/*
 * Sends request payloads to a multicast address, returning replies received before timeout.
 */
package dev.ralvilia.tv

interface SsdpTransport {
    suspend fun scan(
        multicastAddress: String,
        port: Int,
        requests: List<ByteArray>,
        timeoutMs: Long,
    ): List<UdpPacket>
}
