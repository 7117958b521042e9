/*
 * Holds the patterns and private-address check that Peer and PairingCard validate against.
 */
package dev.ralvilia.net

@JvmField
internal val fingerprintPattern = Regex("[0-9a-fA-F]{64}")
val codePattern = Regex("(?:[0-9]{6}|[A-Za-z0-9_-]{22})")
fun isLocalIpv4(host: String): Boolean {
    val octets = host.split('.')
    // Each octet must be one to three digits with no leading zero, so 010 is rejected.
    if (octets.size != 4 || octets.any { it.isEmpty() || it.length > 3 || !it.all { c -> c in '0'..'9' } || (it.length > 1 && it.startsWith('0')) }) return false
    val n = octets.map(String::toInt)
    if (n.any { it !in 0..255 }) return false
    // Accepts 10/8, 172.16/12, 192.168/16 and link-local 169.254/16.
    return n[0] == 10 || (n[0] == 172 && n[1] in 16..31) || (n[0] == 192 && n[1] == 168) ||
        (n[0] == 169 && n[1] == 254)
}
