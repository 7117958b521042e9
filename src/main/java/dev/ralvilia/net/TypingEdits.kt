package dev.ralvilia.net

/**
 * Derives code-point deltas between two complete text snapshots: the code points
 * after the common prefix are removed, then the rest of the new text is typed.
 */
object TypingEdits {
    fun between(
        previous: String,
        next: String,
    ): TypingEdit {
        val old = previous.codePoints().toArray()
        val current = next.codePoints().toArray()
        var common = 0
        while (common < minOf(old.size, current.size) && old[common] == current[common]) common++
        val remove = old.size - common
        val start = next.offsetByCodePoints(0, common)
        // A single edit (the removed code points and the typed rest) is bounded in size and may
        // not contain NUL characters.
        require(remove <= 1024 && next.length - start <= 1024 && '\u0000' !in next)
        return TypingEdit(remove, next.substring(start))
    }
}
