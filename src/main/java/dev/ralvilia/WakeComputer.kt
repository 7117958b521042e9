package dev.ralvilia

/** Wakes a stored computer; returns false if waking fails. */
internal suspend fun wakeComputer(model: DesktopViewModel, pc: ComputerRow): Boolean = runCatching {
    // Any exception thrown by wake becomes false instead of propagating.
    model.wake(pc)
    true
}.getOrElse { false }
