/*
 * Discovers TVs on the local network over SSDP: discover sends one M-SEARCH per distinct search
 * target through the transport, turns each returned packet into a DiscoveredTv with parseResponse,
 * and merges answers that share a host and port. parseResponse accepts HTTP 200 replies and NOTIFY
 * messages, needs a LOCATION URL that OkHttp can parse, and filters responses by search target,
 * server and USN. It then derives the protocol, display name, id and any WAKEUP MAC address. When
 * two answers collide, choosePreferred keeps the roku:ecp one and fills a blank MAC from the
 * other.
 */
package dev.ralvilia.tv

import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class TvDiscovery(
    private val transport: SsdpTransport = DatagramSsdpTransport(),
    // Where M-SEARCH goes: the SSDP group, unless the dev.ralvilia.ssdpTarget property points
    // runs and tests at a test network's TV.
    private val ssdpTarget: String = System.getProperty(SSDP_TARGET_PROPERTY, SSDP_MULTICAST_ADDRESS),
) {
    suspend fun discover(
        searchTargets: List<String> = listOf(ST_ROKU_ECP, ST_DIAL),
        mxSeconds: Int = 2,
        timeoutMs: Long = 2_000L
    ): List<DiscoveredTv> {
        require(searchTargets.isNotEmpty()) { "At least one search target is required" }
        // Duplicate targets are sent once; buildMSearchRequest throws on a blank target or an
        // out-of-range MX, so a bad argument fails before anything is sent.
        val requests = searchTargets
            .distinct()
            .map { target -> buildMSearchRequest(target, mxSeconds).toByteArray(Charsets.UTF_8) }

        val packets = transport.scan(
            multicastAddress = ssdpTarget,
            port = SSDP_PORT,
            requests = requests,
            timeoutMs = timeoutMs
        )

        // Keyed by host and port; the linked map keeps the order in which each device first
        // answered, and this becomes the order of the returned list.
        val merged = linkedMapOf<Pair<String, Int>, DiscoveredTv>()
        packets.forEach { packet ->
            val response = parseResponse(
                raw = String(packet.payload, Charsets.UTF_8),
                sourceAddress = packet.source
            ) ?: return@forEach

            val key = response.host to response.port
            val existing = merged[key]
            if (existing == null) {
                merged[key] = response
            } else {
                merged[key] = choosePreferred(existing, response)
            }
        }

        return merged.values.toList()
    }

    private fun choosePreferred(first: DiscoveredTv, second: DiscoveredTv): DiscoveredTv {
        // Only a roku:ecp answer can replace one that is not; on any other pair the first arrival
        // wins. For example, DIAL then roku:ecp yields the roku:ecp entry.
        val preferred = if (first.searchTarget != ST_ROKU_ECP && second.searchTarget == ST_ROKU_ECP) {
            second
        } else {
            first
        }
        val fallback = if (preferred == first) second else first
        // A MAC learned from either response survives the merge when the preferred one has none.
        return preferred.copy(
            macAddress = preferred.macAddress.ifBlank { fallback.macAddress }
        )
    }

    companion object {
        const val SSDP_MULTICAST_ADDRESS = "239.255.255.250"
        const val SSDP_TARGET_PROPERTY = "dev.ralvilia.ssdpTarget"
        const val SSDP_PORT = 1900
        const val ST_ROKU_ECP = "roku:ecp"
        const val ST_DIAL = "urn:dial-multiscreen-org:service:dial:1"
        const val ST_UPNP_ROOT = "upnp:rootdevice"
        const val ST_SSDP_ALL = "ssdp:all"

        /**
         * Case-insensitive; captures six hex pairs separated by ':' or '-' after "MAC=", e.g.
         * "MAC=aa:bb:cc:dd:ee:ff;Timeout=10" gives "aa:bb:cc:dd:ee:ff".
         */
        private val wakeupMacRegex = Regex("(?i)\\bMAC\\s*=\\s*([0-9a-f]{2}(?:[:-][0-9a-f]{2}){5})")
        private val safeIdChars = Regex("[^A-Za-z0-9_.:-]")

        fun buildMSearchRequest(searchTarget: String = ST_ROKU_ECP, mxSeconds: Int = 2): String =
            buildString {
                append("M-SEARCH * HTTP/1.1\r\n")
                // The HOST header names the multicast group even when ssdpTarget sends the request
                // elsewhere.
                append("HOST: $SSDP_MULTICAST_ADDRESS:$SSDP_PORT\r\n")
                append("MAN: \"ssdp:discover\"\r\n")
                append("MX: $mxSeconds\r\n")
                append("ST: ${searchTarget.trim().also { require(it.isNotBlank()) { "searchTarget must not be blank" } }}\r\n")
                append("\r\n")
            }.also {
                // Runs after the string is built, so a blank target is reported before a bad MX.
                require(mxSeconds in 1..120) { "mxSeconds must be in 1..120" }
            }

        fun parseResponse(raw: String, sourceAddress: String = ""): DiscoveredTv? {
            val lines = raw.replace("\r\n", "\n").split('\n')
            // Leading blank lines are skipped; blank or empty input returns null.
            val statusLine = lines.firstOrNull { it.isNotBlank() }?.trim() ?: return null
            // For "HTTP/1.1 200 OK" the text after the first space is "200 OK", so it passes; a
            // status line with no space yields "" and fails.
            val isHttpOk = statusLine.startsWith("HTTP/1.", ignoreCase = true) &&
                statusLine.substringAfter(' ', "").trimStart().startsWith("200")
            val isNotify = statusLine.startsWith("NOTIFY ", ignoreCase = true)
            if (!isHttpOk && !isNotify) return null

            // Headers end at the first blank line
            val headers = linkedMapOf<String, String>()
            for (line in lines.drop(1)) {
                if (line.isBlank()) break
                val idx = line.indexOf(':')
                if (idx <= 0) continue
                // Names are lower-cased so lookups below are case-insensitive; a repeated header
                // keeps its last value.
                val key = line.substring(0, idx).trim().lowercase(Locale.ROOT)
                val value = line.substring(idx + 1).trim()
                headers[key] = value
            }

            // A byebye notice announces a departing device, so it produces no entry.
            if (isNotify && headers["nts"].equals("ssdp:byebye", ignoreCase = true)) return null

            val locationRaw = headers["location"]?.takeIf { it.isNotBlank() } ?: return null
            val location = locationRaw.toHttpUrlOrNull() ?: return null
            val host = location.host.ifBlank { sourceAddress.trim() }
            if (!isValidTvHost(host)) return null
            val port = location.port

            // Search responses carry ST, NOTIFY messages carry NT.
            val searchTarget = headers["st"] ?: headers["nt"] ?: ""
            val usn = headers["usn"] ?: ""
            val server = headers["server"] ?: ""

            if (!isSupportedTarget(searchTarget, server, usn)) return null

            val protocol = detectProtocol(searchTarget, server, usn)
            val wakeupMac = headers["wakeup"]
                ?.let { wakeupMacRegex.find(it)?.groupValues?.getOrNull(1) }
                ?.takeIf { isValidMacAddress(it) }
                .orEmpty()

            // A USN of "uuid:abc::roku:ecp" gives "uuid:abc"; a blank USN falls back to
            // "tv-host-port".
            val rawId = usn.substringBefore("::").ifBlank { "tv-$host-$port" }
            // Disallowed characters become '_' and the id is capped at 128 characters, so "uuid:a
            // b" becomes "uuid:a_b".
            val id = rawId.replace(safeIdChars, "_").take(128).ifBlank { "tv-$host-$port" }
            val name = inferDisplayName(
                protocol = protocol,
                server = server,
                searchTarget = searchTarget,
                host = host
            )

            return DiscoveredTv(
                id = id,
                name = name,
                host = host,
                port = port,
                protocol = protocol,
                searchTarget = searchTarget,
                location = locationRaw,
                usn = usn,
                server = server,
                macAddress = wakeupMac
            )
        }

        private fun isSupportedTarget(searchTarget: String, server: String, usn: String): Boolean {
            if (searchTarget.equals(ST_ROKU_ECP, ignoreCase = true)) return true
            if (searchTarget.contains("dial", ignoreCase = true)) return true
            if (searchTarget.contains("upnp", ignoreCase = true)) return true
            if (searchTarget.equals(ST_SSDP_ALL, ignoreCase = true)) return true
            // For other targets, the response is kept only if the server or USN names Roku, Kodi
            // or XBMC.
            return server.contains("roku", ignoreCase = true) ||
                server.contains("kodi", ignoreCase = true) ||
                server.contains("xbmc", ignoreCase = true) ||
                usn.contains(ST_ROKU_ECP, ignoreCase = true)
        }

        /**
         * Kodi hints are checked first, so a Kodi server answering roku:ecp gets KODI_RPC; every
         * other response gets ROKU_ECP.
         */
        private fun detectProtocol(searchTarget: String, server: String, usn: String): WifiTvProtocol {
            if (server.contains("kodi", ignoreCase = true) ||
                server.contains("xbmc", ignoreCase = true) ||
                usn.contains("kodi", ignoreCase = true)
            ) {
                return WifiTvProtocol.KODI_RPC
            }
            if (searchTarget.equals(ST_ROKU_ECP, ignoreCase = true) ||
                server.contains("roku", ignoreCase = true) ||
                usn.contains(ST_ROKU_ECP, ignoreCase = true)
            ) {
                return WifiTvProtocol.ROKU_ECP
            }
            return WifiTvProtocol.ROKU_ECP
        }

        private fun inferDisplayName(
            protocol: WifiTvProtocol,
            server: String,
            searchTarget: String,
            host: String
        ): String {
            return when {
                // This precedes the protocol check, so a Kodi device found through roku:ecp is
                // still named "Roku TV".
                server.contains("roku", ignoreCase = true) || searchTarget.equals(ST_ROKU_ECP, ignoreCase = true) ->
                    "Roku TV ($host)"
                protocol == WifiTvProtocol.KODI_RPC -> "Kodi ($host)"
                searchTarget.contains("dial", ignoreCase = true) -> "Smart TV ($host)"
                else -> "UPnP TV ($host)"
            }
        }
    }
}
