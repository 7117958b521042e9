/*
 * Snapshot of known computers plus a failure flag that only a later Found clears.
 */
package dev.ralvilia.net

data class DiscoveryState(
    val computers: List<DiscoveredComputer> = emptyList(),
    val failed: Boolean = false,
)
