/*
 * Stops the feed within an 800 millisecond timeout, with any thrown error wrapped in a Result.
 */
package dev.ralvilia

import kotlinx.coroutines.withTimeoutOrNull

class StopFeedTimeout(private val feed: CameraFeedClient) {

    suspend fun run(): Result<Unit>? = withTimeoutOrNull(800) {
        runCatching { feed.stop() }
    }
}
