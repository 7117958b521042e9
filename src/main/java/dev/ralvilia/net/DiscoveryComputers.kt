/*
 * Folds discovery events into successive DiscoveryState snapshots, emitting the empty initial
 * state first.
 */
package dev.ralvilia.net

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.scan

fun Discovery.computers(): Flow<DiscoveryState> = events().scan(DiscoveryState()) { state, event ->
    when (event) {
        is DiscoveryEvent.Found -> state.copy(
            computers = (state.computers.filterNot { it.name == event.computer.name } + event.computer)
                .sortedBy { it.name },
            failed = false,
        )
        is DiscoveryEvent.Lost -> state.copy(
            computers = state.computers.filterNot { it.name == event.name },
        )
        DiscoveryEvent.Failed -> state.copy(failed = true)
    }
}
