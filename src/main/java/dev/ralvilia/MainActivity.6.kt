package dev.ralvilia

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.fragment.app.FragmentActivity
import dev.ralvilia.data.RiskAction
import dev.ralvilia.hid.TouchSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    @Composable
    private fun ColumnScope.PointerSettingsSection(
        scope: CoroutineScope,
        touch: TouchPreferences,
        touchSettings: State<TouchSettings>,
    ) {
        val settings = touchSettingsOf(touchSettings)
        // Remembered per scope and touch so PointerSettings gets the same lambda on every
        // recomposition; the trailing Unit makes it return Unit rather than the launched Job.
        val saveTouchSettings = remember(scope, touch) {
            { updated: TouchSettings -> scope.launch { touch.update(updated) }; Unit }
        }
        PointerSettings(
            settings = settings,
            onSettingsChanged = saveTouchSettings,
        )
    }

    @Composable
    private fun ColumnScope.SecuritySection(
        scope: CoroutineScope,
        security: RiskSettings,
        protectedActions: State<Set<RiskAction>>,
    ) {
        Text(stringResource(R.string.privacy_summary))
        if ("".isNotBlank()) {
            val uriHandler = LocalUriHandler.current
            TextButton(onClick = { uriHandler.openUri("") }) {
                Text(stringResource(R.string.privacy_policy))
            }
        }
        RiskSettingsPanel(
            protectedActions = protectedActionsOf(protectedActions),
            onActionChanged = { action, enabled ->
                scope.launch { security.update(action, enabled) }
            },
        )
        NotificationSettingsPanel()
    }
}
