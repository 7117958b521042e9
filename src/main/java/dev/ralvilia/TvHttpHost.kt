/*
 * Returns true for a trimmed host that passes isLocalIpv4, or for a loopback name when
 * allowLoopback is set.
 */
package dev.ralvilia

import dev.ralvilia.net.isLocalIpv4

fun isAllowedTvHttpHost(host: String, allowLoopback: Boolean = false): Boolean {
    val clean = host.trim()
    return isLocalIpv4(clean) ||
        (allowLoopback &&
            (clean.equals("localhost", ignoreCase = true) || clean == "127.0.0.1" || clean == "::1"))
}
