/*
 * Events a Discovery emits: a computer found, a name lost, or a failure.
 */
package dev.ralvilia.net

sealed interface DiscoveryEvent {
    data class Found(val computer: DiscoveredComputer) : DiscoveryEvent
    data class Lost(val name: String) : DiscoveryEvent
    data object Failed : DiscoveryEvent
}
