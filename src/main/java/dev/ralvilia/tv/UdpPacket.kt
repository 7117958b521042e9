package dev.ralvilia.tv

/**
 * One UDP datagram received during an SSDP search: its bytes, the sender's IP address as text
 * and the sender's port.
 */
class UdpPacket(
    val payload: ByteArray,
    val source: String,
    val port: Int,
)
