/*
 * Functional interface, so any lambda returning a flow of DiscoveryEvent can act as a Discovery.
 */
package dev.ralvilia.net

import kotlinx.coroutines.flow.Flow

fun interface Discovery {
    fun events(): Flow<DiscoveryEvent>
}
