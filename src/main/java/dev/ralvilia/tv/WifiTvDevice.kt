/*
 * Holds one serializable TV endpoint, rejecting a blank or overlong id or name, a bad host, a port
 * outside 1..65535, or a malformed non-empty MAC address at construction, and builds its plain
 * HTTP base URL.
 */
package dev.ralvilia.tv

import kotlinx.serialization.Serializable
import okhttp3.HttpUrl

@Serializable
data class WifiTvDevice(
    val id: String,
    val name: String,
    val host: String,
    val port: Int = WifiTvProtocol.ROKU_ECP.defaultPort,
    val protocol: WifiTvProtocol = WifiTvProtocol.ROKU_ECP,
    val macAddress: String = "",
) {
    init {
        require(id.isNotBlank() && id.length <= 128) { "Invalid device id" }
        require(name.isNotBlank() && name.length <= 120) { "Invalid device name" }
        require(isValidTvHost(host)) { "Invalid host: $host" }
        require(port in 1..65535) { "Invalid port: $port" }
        require(macAddress.isEmpty() || isValidMacAddress(macAddress)) { "Invalid MAC address: $macAddress" }
    }

    fun baseUrl(): String = HttpUrl.Builder()
        .scheme("http")
        .host(host)
        .port(port)
        .build()
        .toString()
        .trimEnd('/')
}
