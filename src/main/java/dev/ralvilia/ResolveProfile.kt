package dev.ralvilia

import dev.ralvilia.data.SceneStep
import dev.ralvilia.ir.RemoteProfile

/** Looks up the remote profile for [step]'s target through [resolve]. */
private suspend fun resolveProfile(
    resolve: suspend (String) -> RemoteProfile?,
    step: SceneStep,
): RemoteProfile? = resolve(step.targetId)
