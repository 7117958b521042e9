/*
 * Sends each request payload once to the multicast address and port, then gathers UDP replies in
 * arrival order until the deadline passes. The blocking socket work runs on the injected
 * dispatcher, and each loop pass checks for coroutine cancellation.
 */
package dev.ralvilia.tv

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class DatagramSsdpTransport(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : SsdpTransport {
    override suspend fun scan(
        multicastAddress: String,
        port: Int,
        requests: List<ByteArray>,
        timeoutMs: Long,
    ): List<UdpPacket> = withContext(ioDispatcher) {
        val packets = mutableListOf<UdpPacket>()
        val target = InetAddress.getByName(multicastAddress)
        // Timeouts below 100 ms are raised to 100, so a timeoutMs of 0 still listens for 100 ms.
        val deadline = System.currentTimeMillis() + timeoutMs.coerceAtLeast(100)
        DatagramSocket().use { socket ->
            socket.broadcast = true
            requests.forEach { payload ->
                socket.send(DatagramPacket(payload, payload.size, target, port))
            }
            val buffer = ByteArray(4096)
            while (true) {
                ensureActive()
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) break
                // Short receive timeouts keep the loop responsive to cancellation.
                socket.soTimeout = remaining.coerceIn(50, 250).toInt()
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                    // The buffer is reused, so the reply bytes are copied out; a null sender
                    // address becomes "".
                    packets += UdpPacket(
                        payload = packet.data.copyOf(packet.length),
                        source = packet.address?.hostAddress.orEmpty(),
                        port = packet.port,
                    )
                } catch (_: SocketTimeoutException) {
                } catch (_: IOException) {
                    // A receive timeout just loops to recheck the deadline; any other IOException
                    // ends the scan but keeps the replies gathered so far.
                    break
                }
            }
        }
        packets
    }
}
