package dev.ralvilia

import dev.ralvilia.data.Scene

// This file shows part 3 of 11 of the class VoiceActionDispatcher. This part holds the logic that
// finds the scene matching a spoken query, tries progressively looser matches, and then runs it.
// It uses this member declared in another part:
//   private fun normalizeQuery(raw: String): String
class VoiceActionDispatcher(
    /** Runs a scene and reports whether it succeeded. */
    private val runScene: suspend (Scene) -> Boolean
) {
    private suspend fun handleRunScene(query: String, ctx: VoiceDispatchContext): VoiceDispatchOutcome {
        val q = normalizeQuery(query)
        // Looser tiers run only when stricter ones find nothing, and within a tier the first scene
        // in list order wins.
        val scene = ctx.scenes.firstOrNull { normalizeQuery(it.name) == q }
            ?: ctx.scenes.firstOrNull { normalizeQuery(it.name).startsWith(q) }
            ?: ctx.scenes.firstOrNull { normalizeQuery(it.name).contains(q) }
            ?: ctx.scenes.firstOrNull { q.isNotEmpty() && normalizeQuery(it.id) == q }
            ?: run {
                // Token-overlap fallback: pick the scene whose name words contain the most query tokens.
                val tokens = q.split(' ').filter { it.length > 1 }
                fun score(s: Scene): Int {
                    val words = normalizeQuery(s.name).split(' ')
                    // Each token counts once, however many name words contain it.
                    return tokens.count { t -> words.any { it.contains(t) } }
                }
                // Ties go to the earliest scene; requiring a score above zero stops a query with
                // no shared token from picking an arbitrary scene.
                ctx.scenes.maxByOrNull(::score)?.takeIf { score(it) > 0 }
            }
            ?: return VoiceDispatchOutcome.Failed("No scene matching '$query'")
        val ok = runScene(scene)
        return if (ok) VoiceDispatchOutcome.Executed(scene.name, "scene:${scene.id}")
        else VoiceDispatchOutcome.Failed("Failed to run scene '${scene.name}'")
    }
}
