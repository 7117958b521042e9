package dev.ralvilia.net

import java.io.IOException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

/** Tracks network availability as a route whose generation increases on every change. */
class NetworkChanges {
    /** A snapshot of the network; [generation] grows with every reported change. */
    data class Route(val generation: Long, val available: Boolean)

    /**
     * Assumed available at generation 0 until a callback reports otherwise.
     */
    private val route = MutableStateFlow(Route(generation = 0, available = true))

    val current: Route get() = route.value

    /** Publishes a network callback without collapsing adjacent lose/restore events. */
    fun changed(available: Boolean) {
        // update retries the lambda under contention, so racing callbacks each get their own
        // generation, and a lose-then-restore pair yields a Route unequal to the earlier one even
        // when available matches.
        route.update { currentRoute ->
            Route(generation = currentRoute.generation + 1, available = available)
        }
    }

    /** Waits until a route is currently available, including if one is already present. */
    suspend fun awaitAvailable(): Route = route.first { it.available }

    /** Waits for [previous] to be replaced by any lost or restored route. */
    suspend fun awaitChange(previous: Route): Route = route.first { it != previous }

    /** Runs only while the caller's route generation remains the active route; null otherwise. */
    suspend fun <T> onRoute(previous: Route, operation: suspend () -> T): T? = coroutineScope {
        // Sampling the value prevents a route that changed before scheduling from being missed.
        if (current != previous) return@coroutineScope null
        // Start undispatched so the change watcher subscribes before the work runs.
        val changed = async(start = CoroutineStart.UNDISPATCHED) { awaitChange(previous) }
        val work = async { operation() }
        try {
            select<T?> {
                // Completion wins when a route callback arrives in the same dispatch.
                work.onAwait { it }
                changed.onAwait { null }
            }
        } finally {
            // coroutineScope waits for all children, and the watcher may never finish, so without
            // these cancels onRoute could stay suspended.
            changed.cancel()
            work.cancel()
        }
    }

    /**
     * Retries one network operation after each available route generation.
     * An [IOException] on an unchanged route waits up to 15 seconds for a change before it is rethrown.
     * [waiting] lets callers show an offline state and clear it again before retrying.
     */
    suspend fun <T> resumeTransfer(
        waiting: (Boolean) -> Unit,
        operation: suspend () -> T,
    ): T {
        while (true) {
            // Only signals offline when no route exists yet; waiting(false) still runs before
            // every attempt.
            if (!current.available) waiting(true)
            val route = awaitAvailable()
            waiting(false)
            try {
                // A changed route is not an out-of-band cancellation; retry the current operation.
                // The result is boxed so that an operation's own null is not read as a change.
                return (onRoute(route) { Result.success(operation()) } ?: continue).getOrThrow()
            } catch (cause: IOException) {
                // If the route already changed, retry at once on the newest generation.
                if (current != route) continue
                waiting(true)
                // Null means no route change within 15 seconds, so the original IOException
                // propagates; a change in time loops back to retry.
                withTimeoutOrNull(15000L) { awaitChange(route) } ?: throw cause
            }
        }
    }
}
