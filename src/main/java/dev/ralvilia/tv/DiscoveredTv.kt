package dev.ralvilia.tv

/** Record of a TV found on the local network. [macAddress] is "" when it
 *  isn't known. */
data class DiscoveredTv(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val protocol: WifiTvProtocol,
    val searchTarget: String,
    val location: String,
    val usn: String,
    val server: String,
    val macAddress: String = "",
) {
    /**
     * searchTarget, location, usn and server are dropped.
     */
    fun toDevice(): WifiTvDevice = WifiTvDevice(
        id = id,
        name = name,
        host = host,
        port = port,
        protocol = protocol,
        macAddress = macAddress,
    )
}
