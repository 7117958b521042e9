/*
 * Builds a Compose settings panel for relaying notifications, with its choices kept in a private
 * SharedPreferences file. The panel stays collapsed until its button is pressed. Opening it, and
 * every persisted change from the switches, app checkboxes or manual entry, runs only inside a
 * callback passed to gate.request with RiskAction.NOTIFICATIONS. Local state is read from
 * preferences when first remembered, and each change is written back with apply(). The app list
 * merges packages reported by NotificationBridge.observed with those already allowed.
 */
package dev.ralvilia

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.data.RiskAction

// Dot-separated package name with at least two segments.
private val packagePattern = Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")

/**
 * Opens the same named file on every access; the keys used are "enabled", "full" and "apps".
 */
internal val Context.notificationPrefs: SharedPreferences
    get() = getSharedPreferences("notification_privacy", Context.MODE_PRIVATE)

@Composable
internal fun NotificationSettingsPanel() {
    val gate = LocalRiskGate.current
    val context = LocalContext.current
    val prefs = context.notificationPrefs
    val observed by NotificationBridge.observed.collectAsState()
    var visible by remember { mutableStateOf(false) }
    // remember reads preferences only on first composition, so later writes made elsewhere are not
    // picked up while this composable stays in place.
    var enabled by remember { mutableStateOf(prefs.getBoolean("enabled", false)) }
    var fullText by remember { mutableStateOf(prefs.getBoolean("full", false)) }
    // orEmpty covers a null result, and toSet makes a separate set, so later edits replace the
    // state value instead of mutating the stored set.
    var allowed by remember { mutableStateOf(prefs.getStringSet("apps", emptySet()).orEmpty().toSet()) }
    var manual by remember { mutableStateOf("") }
    // Adds or removes an app from the allowed set and persists it, behind the risk gate.
    fun setApp(packageName: String, include: Boolean) { gate.request(RiskAction.NOTIFICATIONS) {
        // plus and minus build a new set, which reassigns the state and triggers recomposition.
        // Adding a package that is already present leaves the set unchanged.
        allowed = if (include) allowed + packageName else allowed - packageName
        prefs.edit().putStringSet("apps", allowed).apply()
    } }
    // Collapsing skips the gate; only opening needs approval.
    OutlinedButton(onClick = { if (visible) visible = false else gate.request(RiskAction.NOTIFICATIONS) { visible = true } }) {
        Text(stringResource(R.string.action_show_notification_relay))
    }
    // Returning early means nothing below is composed while the panel is hidden.
    if (!visible) return
    Text(stringResource(R.string.notification_help))
    val manager = context.getSystemService(NotificationManager::class.java)
    // A null manager counts as not granted because of the == true comparison.
    val listenerGranted = manager?.isNotificationListenerAccessGranted(
        ComponentName(context, RemoteNotificationListener::class.java)
    ) == true
    if (!listenerGranted) OutlinedButton(onClick = {
        gate.request(RiskAction.NOTIFICATIONS) { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
    }) { Text(stringResource(R.string.notification_access)) }
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Switch(
            checked = enabled,
            onCheckedChange = { value -> gate.request(RiskAction.NOTIFICATIONS) { enabled = value; prefs.edit().putBoolean("enabled", value).apply() } },
            modifier = Modifier.controlLabel(stringResource(R.string.mirror_notifications))
        )
        Text(stringResource(R.string.mirror_notifications), modifier = Modifier.padding(top = 12.dp))
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        Switch(
            checked = fullText,
            onCheckedChange = { value -> gate.request(RiskAction.NOTIFICATIONS) { fullText = value; prefs.edit().putBoolean("full", value).apply() } },
            modifier = Modifier.controlLabel(stringResource(R.string.notification_full_text))
        )
        Text(stringResource(R.string.notification_full_text), modifier = Modifier.padding(top = 12.dp))
    }
    // The union is a set, so a package that is both observed and allowed appears once. Allowed
    // packages that were never observed still show up here, so they can be unchecked.
    val candidates = (observed.keys + allowed).sorted()
    candidates.forEach { packageName ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Checkbox(
                checked = packageName in allowed,
                onCheckedChange = { value -> setApp(packageName, value) },
                modifier = Modifier.controlLabel(packageName)
            )
            // When a package has not been observed, its package name is shown as the label.
            Text(observed[packageName] ?: packageName, modifier = Modifier.padding(top = 12.dp))
        }
    }
    OutlinedTextField(
        value = manual,
        onValueChange = { value -> manual = value.take(160) },
        label = { Text(stringResource(R.string.package_name)) }
    )
    // "com.example" passes, but "example" (one segment) and "com..example" (an empty segment)
    // fail, which keeps the add button disabled.
    val canAddManual = packagePattern.matches(manual)
    TextButton(
        onClick = { setApp(manual, true); manual = "" },
        enabled = canAddManual
    ) { Text(stringResource(R.string.add_notification_app)) }
}
