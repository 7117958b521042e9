/*
 * Stores the enabled RiskAction values as a set of names in preferences, publishing them as a flow
 * and toggling one action per save.
 */
package dev.ralvilia

import android.content.Context
import androidx.datastore.preferences.core.edit
import dev.ralvilia.data.RiskAction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RiskSettings(context: Context) {
    private val store = context.applicationContext.riskSettings
    val selected: Flow<Set<RiskAction>> = store.data.map { prefs ->
        RiskAction.entries.filter { it.name in (prefs[protectedActionsKey].orEmpty()) }.toSet()
    }

    suspend fun save(action: RiskAction, enabled: Boolean) {
        store.edit { prefs ->
            val values = prefs[protectedActionsKey].orEmpty()
            prefs[protectedActionsKey] = if (enabled) values + action.name else values - action.name
        }
    }
}
