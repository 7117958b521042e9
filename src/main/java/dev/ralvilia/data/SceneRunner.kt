package dev.ralvilia.data

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import java.util.concurrent.CancellationException

/**
 * Runs a [Scene]: sends each step through [send] (which returns false on
 * failure), honours continue-on-error, enforces a 100 ms minimum pause after
 * IR steps, and supports cancellation.
 */
class SceneRunner(
    private val send: suspend (SceneStep) -> Boolean,
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {
    suspend fun run(scene: Scene): SceneResult {
        var completed = 0
        val failed = mutableListOf<Int>()
        scene.steps.forEachIndexed { index, step ->
            currentCoroutineContext().ensureActive()
            val ok = if (step.kind == StepKind.WAIT) true else
                try {
                    send(step)
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the scene aborts the run instead of being recorded as
                    // a failed step.
                    throw e
                } catch (e: Exception) {
                    false
                }
            if (ok) completed++ else {
                // Failed steps are recorded 1-based.
                failed += index + 1
                if (!step.continueOnError) return SceneResult(completed, failed)
            }
            // An IR delay of 20 ms becomes 100, while 250 stays 250; this also applies after a
            // failed step that continues.
            val wait = if (step.kind == StepKind.IR) maxOf(100L, step.delayMs) else step.delayMs
            if (wait > 0) pause(wait)
        }
        return SceneResult(completed, failed)
    }
}
