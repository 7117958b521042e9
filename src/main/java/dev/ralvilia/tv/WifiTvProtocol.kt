/*
 * TV control protocols, each carrying the port a device uses by default.
 */
package dev.ralvilia.tv

import kotlinx.serialization.Serializable

@Serializable
enum class WifiTvProtocol(val defaultPort: Int) {
    ROKU_ECP(8060),
    KODI_RPC(8080),
}
