package dev.ralvilia.tv

import dev.ralvilia.isAllowedTvHttpHost

private val macPattern = Regex("[0-9A-Fa-f]{2}(?:[:-][0-9A-Fa-f]{2}){5}")

/**
 * A TV host is a private LAN IPv4 address or a loopback name: the same gate WifiTvStore.save
 * applies, so every device the store accepts can also be built and decoded.
 */
fun isValidTvHost(host: String): Boolean = isAllowedTvHttpHost(host, allowLoopback = true)

/**
 * Six two-digit hex octets separated by ':' or '-' (surrounding blanks allowed), the forms
 * magicPacket splits and SSDP WAKEUP headers carry.
 */
fun isValidMacAddress(macAddress: String): Boolean = macPattern.matches(macAddress.trim())
