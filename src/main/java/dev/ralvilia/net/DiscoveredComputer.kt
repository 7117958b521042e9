/*
 * Value type for one found computer; the discovery state matches entries by name only.
 */
package dev.ralvilia.net

data class DiscoveredComputer(
    val name: String,
    val address: String,
    val port: Int,
)
