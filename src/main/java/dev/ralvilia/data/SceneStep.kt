package dev.ralvilia.data

import kotlinx.serialization.Serializable

/**
 * One step of a scene: a device command or a pause, with an optional delay
 * and optional continue-on-error.
 */
@Serializable
data class SceneStep(
    val kind: StepKind,
    /** Device cid for commands; "" for pauses. */
    val targetId: String = "",
    val command: String = "",
    /** Delay after executing this step, ms. IR steps get a 100 ms floor. */
    val delayMs: Long = 0,
    val continueOnError: Boolean = false,
)
