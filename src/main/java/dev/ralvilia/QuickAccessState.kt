/*
 * Turns a pending quick-access request into a destination and sets the screen state to match. It
 * reads whether any scene is a favorite and whether there are recent remotes, lets
 * quickDestination choose, then sets both flags and the selected tab.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal suspend fun updateQuickAccess(db: RemoteDatabase, capabilities: CapabilityViewModel, quickRequest: State<Int>, favoritesOnly: MutableState<Boolean>, openRecent: MutableState<Boolean>, selected: MutableIntState) {
    // A zero request means none is pending, so nothing is read or changed.
    if (quickRequest.value == 0) return
    val hasFavorite = db.scenes().all().any { it.favorite }
    val destination = quickDestination(hasFavorite, capabilities.showIr, db.remotes().recent().isNotEmpty())
    // Both flags are set on every run, so at most one is true and a Settings destination clears
    // both.
    favoritesOnly.value = destination == QuickDestination.FAVORITES
    openRecent.value = destination == QuickDestination.RECENT_IR
    // The tab is identified by its string resource id.
    selected.intValue = when (destination) {
        QuickDestination.FAVORITES -> R.string.scenes
        QuickDestination.RECENT_IR -> R.string.infrared
        QuickDestination.SETTINGS -> R.string.settings
    }
}
