package dev.ralvilia.net

import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** Wake-on-LAN helpers. */
object Wake {
    /** Build the standard wake-on-LAN magic packet: 0xFF ×6 then the MAC repeated 16×. */
    fun magicPacket(mac: String): ByteArray {
        require(mac.matches(Regex("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}")))
        val addr = mac.split(':').map { it.toInt(16).toByte() }
        return ByteArray(102) { i -> if (i < 6) 0xFF.toByte() else addr[(i - 6) % 6] }
    }

    /** Directed broadcast for exactly [prefix] (for example, 24 for a /24). */
    fun broadcast(address: String, prefix: Int): String {
        require(isLocalIpv4(address) && prefix in 1..32)
        val value = address.split('.').fold(0U) { acc, part -> (acc shl 8) or part.toUInt() }
        val mask = 0xffff_ffffU shl (32 - prefix)
        val result = (value and mask) or mask.inv()
        return (24 downTo 0 step 8).joinToString(".") { ((result shr it) and 0xffU).toString() }
    }

    /**
     * Send a magic packet for every distinct MAC to each target address on ports 9 and 7.
     *
     * At least one transmission must succeed; otherwise the last failure is thrown.
     */
    fun send(macs: List<String>, subnetBroadcast: String?, transmit: (String, Int, ByteArray) -> Unit) {
        val broadcastAddresses = listOfNotNull(
            subnetBroadcast,
            // The limited broadcast; runs and tests point it at their own network through this
            // one property.
            System.getProperty("dev.ralvilia.wakeBroadcast", "255.255.255.255"),
        ).distinct()
        val packets = macs.distinct().map(Wake::magicPacket)
        require(packets.isNotEmpty())
        var sent = false
        var failure: Exception? = null
        for (packet in packets) {
            for (address in broadcastAddresses) {
                for (port in listOf(9, 7)) {
                    try {
                        transmit(address, port, packet)
                        sent = true
                    } catch (error: IOException) {
                        failure = error
                    }
                }
            }
        }
        if (!sent) throw failure ?: IllegalStateException("No broadcast sent")
    }

    /**
     * Resolve once [states] shows the peer [peerId] online, or a problem.
     * Null when that does not happen within 60 seconds.
     */
    suspend fun awaitReconnect(states: Flow<ConnectionState>, peerId: String): ConnectionState? =
        withTimeoutOrNull(60_000) {
            states.first { state ->
                (state is ConnectionState.Online && state.peer.id == peerId) ||
                    state is ConnectionState.Problem
            }
        }
}
