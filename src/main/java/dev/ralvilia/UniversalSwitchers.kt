/*
 * Turns saved IR remotes, Wi-Fi TVs and computers into one list of SwitcherDevice rows, then
 * resolves a spoken or typed query to one of those rows. buildDevices sorts each source by its own
 * rules, maps it to a row with a kind-prefixed key, and finally puts active rows first, then
 * groups them by kind. findMatch works on that list in stages: exact name, then a name score, then
 * category aliases. The first stage that yields a device decides the result. The alias table and
 * IR category order are fixed lists whose order sets precedence.
 */
package dev.ralvilia

import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.tv.WifiTvDevice
import dev.ralvilia.tv.WifiTvProtocol

object UniversalSwitchers {
    /**
     * A remote's index in this list is its sort rank. Types not listed get Int.MAX_VALUE, so they
     * sort after all listed ones.
     */
    private val irCategoryOrder = listOf(
        "TV",
        "SET_TOP_BOX",
        "AUDIO",
        "AC",
        "PROJECTOR",
        "DVD",
        "FAN",
        "LIGHT"
    )

    /** Voice/text aliases → device types to try in order; the first alias set that matches wins. */
    private val categorySynonyms: List<Pair<Set<String>, List<String>>> = listOf(
        setOf("ac", "a/c", "air conditioner", "aircon", "thermostat", "climate", "cooling", "heater") to listOf("AC"),
        setOf("soundbar", "sound bar", "audio", "speaker", "speakers", "avr", "receiver", "stereo", "amp") to listOf("AUDIO"),
        setOf("cable", "cable box", "set top box", "set-top box", "stb", "satellite", "dvr") to listOf("SET_TOP_BOX"),
        setOf("dvd", "blu-ray", "bluray", "disc", "player") to listOf("DVD"),
        setOf("projector", "beamer") to listOf("PROJECTOR"),
        setOf("fan", "ceiling fan") to listOf("FAN"),
        setOf("light", "lights", "lamp", "bulb") to listOf("LIGHT"),
        setOf("smart tv", "wifi tv", "wi-fi tv", "roku", "kodi", "streaming") to listOf("WIFI_TV"),
        setOf("computer", "pc", "desktop", "laptop", "workstation", "mac") to listOf("COMPUTER"),
        setOf("tv", "television", "telly") to listOf("WIFI_TV", "TV")
    )

    /** Controller icon for a catalogue device type. */
    fun deviceIconRes(deviceType: String): Int = when (deviceType.uppercase()) {
        "COMPUTER" -> R.drawable.hub_computer
        "AC" -> R.drawable.hub_settings
        "WIFI_TV" -> R.drawable.hub_pointer
        else -> R.drawable.hub_infrared
    }

    /**
     * Types without a special case are shown uppercased, so "fan" becomes "FAN".
     */
    fun deviceTypeShortLabel(deviceType: String): String = when (deviceType.uppercase()) {
        "WIFI_TV" -> "Wi-Fi TV"
        "COMPUTER" -> "PC"
        "SET_TOP_BOX" -> "STB"
        else -> deviceType.uppercase()
    }

    /**
     * Each row is marked active only if its id matches the active id for its source and activeKind
     * is null or equals that row's kind. With activeKind null, rows from several sources can be
     * active at once. The final sort is stable, so rows keep their per-source order within each
     * active/kind group.
     */
    fun buildDevices(
        remotes: List<RemoteProfile>,
        activeRemoteId: String? = null,
        wifiTvs: List<WifiTvDevice> = emptyList(),
        activeWifiTvId: String? = null,
        computers: List<ComputerRow> = emptyList(),
        activeComputerId: String? = null,
        activeKind: SwitcherKind? = null
    ): List<SwitcherDevice> {
        // Example: "ac" uppercases to "AC", index 3, so it sorts before "FAN" (index 5). An
        // unlisted "CAMERA" sorts after both. Remotes in the same rank are ordered by lowercase
        // name.
        val irItems = remotes
            .sortedWith(
                compareBy<RemoteProfile> { irCategoryOrder.indexOf(it.deviceType.uppercase()).let { i -> if (i >= 0) i else Int.MAX_VALUE } }
                    .thenBy { it.name.lowercase() }
            )
            .map { r ->
                SwitcherDevice(
                    key = "ir:${r.id}",
                    kind = SwitcherKind.IR,
                    id = r.id,
                    name = r.name,
                    subtitle = "${deviceTypeShortLabel(r.deviceType)} · ${r.brand}",
                    deviceType = r.deviceType,
                    active = activeRemoteId == r.id && (activeKind == null || activeKind == SwitcherKind.IR),
                    online = true
                )
            }

        // The active TV comes first, then the rest by name. Any protocol other than ROKU_ECP is
        // labelled Kodi in the subtitle.
        val tvItems = wifiTvs
            .sortedWith(compareBy<WifiTvDevice> { if (it.id == activeWifiTvId) 0 else 1 }.thenBy { it.name.lowercase() })
            .map { t ->
                SwitcherDevice(
                    key = "tv:${t.id}",
                    kind = SwitcherKind.WIFI_TV,
                    id = t.id,
                    name = t.name,
                    subtitle = "${if (t.protocol == WifiTvProtocol.ROKU_ECP) "Roku" else "Kodi"} · ${t.host}",
                    deviceType = "WIFI_TV",
                    active = activeWifiTvId == t.id && (activeKind == null || activeKind == SwitcherKind.WIFI_TV),
                    online = true
                )
            }

        // Ordered with the active computer first, then by most recent lastUsed, then by name. Only
        // the computer whose id equals activeComputerId is reported online.
        val pcItems = computers
            .sortedWith(
                compareBy<ComputerRow> { if (it.id == activeComputerId) 0 else 1 }
                    .thenByDescending { it.lastUsed }
                    .thenBy { it.name.lowercase() }
            )
            .map { c ->
                SwitcherDevice(
                    key = "pc:${c.id}",
                    kind = SwitcherKind.COMPUTER,
                    id = c.id,
                    name = c.name,
                    subtitle = c.address,
                    deviceType = "COMPUTER",
                    active = activeComputerId == c.id && (activeKind == null || activeKind == SwitcherKind.COMPUTER),
                    online = activeComputerId == c.id
                )
            }

        // Active device always sorts to the top; then by kind.
        return (irItems + tvItems + pcItems).sortedWith(
            compareBy<SwitcherDevice> { if (it.active) 0 else 1 }.thenBy { it.kind.ordinal }
        )
    }

    /**
     * Returns null when the device list is empty or the query is blank after trimming.
     */
    fun findMatch(
        devices: List<SwitcherDevice>,
        query: String,
        preferredKind: SwitcherKind? = null
    ): SwitcherDevice? {
        if (devices.isEmpty()) return null
        val q = query.trim().lowercase()
        if (q.isEmpty()) return null

        // Picks the highest score first. On a tie it prefers preferredKind, then online devices,
        // since a descending sort puts true ahead of false.
        fun pickBest(candidates: List<Pair<SwitcherDevice, Int>>): SwitcherDevice {
            return candidates.sortedWith(
                compareByDescending<Pair<SwitcherDevice, Int>> { it.second }
                    .thenBy { if (it.first.kind == preferredKind) 0 else 1 }
                    .thenByDescending { it.first.online }
            ).first().first
        }

        // 1 — exact name
        devices.find { it.name.equals(q, ignoreCase = true) }?.let { return it }

        // 2 — name scoring
        val tokens = q.split(Regex("\\s+")).filter { it.length > 1 }
        // Tokens shorter than two characters are ignored. Example: the query "living room tv"
        // against the name "living room" fails the first two tests but contains the name, so it
        // scores 75.
        val scored = devices.mapNotNull { d ->
            val n = d.name.lowercase()
            var score = 0
            // Only the first true branch applies, so the scores never add up across branches.
            when {
                n.startsWith(q) -> score += 90
                n.contains(q) -> score += 80
                q.contains(n) -> score += 75
                tokens.isNotEmpty() && tokens.all { n.contains(it) } -> score += 70
                // Reached only when some but not all tokens match. Example: two of three tokens
                // found gives 30 + 20 = 50.
                tokens.any { n.contains(it) } -> score += 30 + tokens.count { n.contains(it) } * 10
            }
            // Names that score zero are dropped. If every name scores zero, matching falls through
            // to the aliases.
            if (score > 0) d to score else null
        }
        if (scored.isNotEmpty()) {
            return pickBest(scored)
        }

        // 3 — category synonyms
        for ((keywords, types) in categorySynonyms) {
            // Aliases also match as whole words inside the query, so "lamp" is no "amp" and "mac"
            // no "ac". The first set that hits decides the category, so the list order sets
            // precedence.
            if (keywords.none { q == it || Regex("\\b${Regex.escape(it)}\\b").containsMatchIn(q) }) continue
            // Types are tried in list order, so "tv" picks a Wi-Fi TV before an IR TV when both
            // exist.
            for (type in types) {
                val byType = devices.filter { it.deviceType.equals(type, ignoreCase = true) }
                if (byType.isEmpty()) continue
                // Among devices of the chosen type it prefers preferredKind, then active, then
                // online.
                return byType.sortedWith(
                    compareBy<SwitcherDevice> { if (it.kind == preferredKind) 0 else 1 }
                        .thenBy { if (it.active) 0 else 1 }
                        .thenBy { if (it.online) 0 else 1 }
                ).first()
            }
        }

        // Reached when no name scored and no alias matched a type that is present in the list.
        return null
    }
}
