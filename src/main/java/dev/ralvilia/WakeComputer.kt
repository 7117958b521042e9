package dev.ralvilia

import android.content.Context
import android.net.ConnectivityManager
import dev.ralvilia.net.Wake
import dev.ralvilia.net.isLocalIpv4
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress

/** Wakes a stored computer; returns false if waking fails. */
internal suspend fun wakeComputer(model: DesktopViewModel, pc: ComputerRow): Boolean = runCatching {
    // Any exception thrown by wake becomes false instead of propagating.
    model.wake(pc)
    true
}.getOrElse { false }

/**
 * Thin suspend wrapper; exceptions from wakeComputer reach the caller unchanged.
 */
private suspend fun wakeComputerStep(context: Context, computer: ComputerRow) {
    wakeComputer(context, computer)
}

/**
 * Sends the wake-on-LAN magic packets for the computer's saved MACs over UDP: to the directed
 * broadcast of the phone's current network when it has a private IPv4 address there, and to the
 * limited broadcast ([Wake.send]). Blocks; throws when not one packet could be sent.
 */
fun wakeComputer(context: Context, computer: ComputerRow) {
    // The row keeps its MACs comma-separated, as DesktopViewModel saves them.
    val macs = computer.macs.split(',').map(String::trim).filter(String::isNotEmpty)
    Wake.send(macs, subnetBroadcast(context)) { address, port, packet ->
        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.send(DatagramPacket(packet, packet.size, InetAddress.getByName(address), port))
        }
    }
}

// The directed broadcast of the default network's first private IPv4 address, or null when the
// phone has none (for example, offline).
private fun subnetBroadcast(context: Context): String? {
    val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return null
    val links = connectivity.activeNetwork?.let(connectivity::getLinkProperties) ?: return null
    return links.linkAddresses.firstNotNullOfOrNull { link ->
        (link.address as? Inet4Address)?.hostAddress
            ?.takeIf { isLocalIpv4(it) && link.prefixLength in 1..32 }
            ?.let { Wake.broadcast(it, link.prefixLength) }
    }
}
