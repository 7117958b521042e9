package dev.ralvilia

/** Records an action of [type] on [target] in the history, noting whether it was sent. */
internal suspend fun recordAction(history: ActionHistory, type: String, target: String, sent: Boolean) {
    // The entry is written whether or not the action went out; sent only flags it.
    history.record(type, target, sent)
}
