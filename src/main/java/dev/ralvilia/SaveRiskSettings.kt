/*
 * Saves whether one risk action is enabled through RiskSettings.
 */
package dev.ralvilia

import dev.ralvilia.data.RiskAction

internal suspend fun saveRiskSettings(security: RiskSettings, action: RiskAction, enabled: Boolean) { security.save(action, enabled) }
