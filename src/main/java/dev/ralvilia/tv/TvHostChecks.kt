package dev.ralvilia.tv

import dev.ralvilia.isAllowedTvHttpHost

// The host and MAC checks WifiTvDevice's init names. They came in with the infrared tab, whose
// device switcher lists saved TVs; the Smart TV mode uses the same two checks.

/** A TV host the app may store: a private LAN IPv4 address, or loopback for a local stand-in. */
fun isValidTvHost(host: String): Boolean = isAllowedTvHttpHost(host, allowLoopback = true)

/** Six hex pairs separated by colons or dashes, in either case. */
fun isValidMacAddress(mac: String): Boolean = Regex("(?i)(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}").matches(mac)
