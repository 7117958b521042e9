/*
 * Clears the screen monitor selection once no computer is visible, otherwise leaves it unchanged.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.net.ConnectionState

internal suspend fun updateScreenMonitor(
    visibleComputer: ConnectionState.Online?,
    screenMonitor: MutableState<Int?>,
) { if (visibleComputer == null) screenMonitor.value = null }
