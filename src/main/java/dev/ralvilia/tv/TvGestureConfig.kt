/*
 * Holds gesture thresholds; construction throws IllegalArgumentException for a non-positive swipe
 * threshold or tap duration, or negative tap travel.
 */
package dev.ralvilia.tv

data class TvGestureConfig(
    val swipeThresholdDp: Float = 36f,
    val tapMaxTravelDp: Float = 12f,
    val tapMaxDurationMs: Long = 250L,
    val repeatSwipeWhileDragging: Boolean = true
) {
    init {
        require(swipeThresholdDp > 0f) { "swipeThresholdDp must be > 0" }
        require(tapMaxTravelDp >= 0f) { "tapMaxTravelDp must be >= 0" }
        require(tapMaxDurationMs > 0L) { "tapMaxDurationMs must be > 0" }
    }
}
