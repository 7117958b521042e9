package dev.ralvilia

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import dev.ralvilia.net.ConnectionState
import dev.ralvilia.net.DiscoveryState

// This part of the Wi-Fi screen holds the composable sections for the shared-text panel,
// the connecting state, and the manual pairing form, plus small state helpers they use.
// Used here, declared in other parts:
//   private fun connectionOf(connection: State<ConnectionState>): ConnectionState
//   private fun waitingForWakeOf(waitingForWake: State<Boolean>): Boolean
//   private fun hostOf(host: MutableState<String>): String
//   private fun setHost(host: MutableState<String>, s: String)
//   private fun portOf(port: MutableState<String>): String
//   private fun setPort(port: MutableState<String>, s: String)
//   private fun fingerprintOf(fingerprint: MutableState<String>): String
//   private fun setFingerprint(fingerprint: MutableState<String>, s: String)
//   private fun codeOf(code: MutableState<String>): String
//   private fun setCode(code: MutableState<String>, s: String)
//   private fun setDelivery(delivery: MutableState<Int?>, integer: Int?)
@Composable
private fun ColumnScope.SharedTextSection(
    ready: ConnectionState.Online,
    sharedText: String?,
    model: DesktopViewModel,
    onConsumeText: () -> Unit,
    delivery: MutableState<Int?>,
) {
    // A true result shows the queued message and false shows the offline message.
    SharedTextPanel(
        computerName = ready.computer.name,
        sharedText = sharedText,
        model = model,
        onConsumeText = onConsumeText,
        onSent = { sent ->
            setDelivery(
                delivery,
                if (sent) R.string.shared_text_queued else R.string.shared_text_offline
            )
        },
    )
}

@Composable
private fun ColumnScope.ConnectingSection(model: DesktopViewModel, waitingForWake: State<Boolean>) {
    LinearProgressIndicator(Modifier.fillMaxWidth())
    // Shows the waiting-for-wake message instead of the connecting message while that flag is set.
    Text(
        stringResource(
            if (waitingForWakeOf(waitingForWake)) R.string.waiting_for_wake else R.string.connecting
        )
    )
    // Cancelling a connection attempt disconnects.
    TextButton(onClick = model::disconnect
    ) { Text(stringResource(R.string.cancel)) }
}

@Composable
private fun ColumnScope.PairSection(
    model: DesktopViewModel,
    host: MutableState<String>,
    port: MutableState<String>,
    fingerprint: MutableState<String>,
    code: MutableState<String>,
    connection: State<ConnectionState>,
) {
    Text(
        stringResource(R.string.pair_manual_instructions),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // Fifteen characters fits a dotted address such as 255.255.255.255.
    OutlinedTextField(
        value = hostOf(host),
        onValueChange = { setHost(host, it.take(15)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.pair_host)) },
        singleLine = true,
    )
    // Five characters fits the largest port number, 65535.
    OutlinedTextField(
        value = portOf(port),
        onValueChange = { setPort(port, it.take(5)) },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        label = { Text(stringResource(R.string.pair_port)) },
        singleLine = true,
    )
    // Capped at 100 characters; unlike the other fields, this one may wrap over several lines.
    OutlinedTextField(
        value = fingerprintOf(fingerprint),
        onValueChange = { setFingerprint(fingerprint, it.take(100)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.pair_fingerprint)) },
    )
    // The filter runs on every edit, so pasted text with spaces or dashes keeps just its digits.
    OutlinedTextField(
        value = codeOf(code),
        // Keep only ASCII digits, at most six of them.
        onValueChange = { value -> setCode(code, value.filter { it in '0'..'9' }.take(6)) },
        modifier = Modifier.fillMaxWidth(),
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        label = { Text(stringResource(R.string.pair_code)) },
        singleLine = true,
    )
    // Pairing sends the current fields, then clears the code, so the button stays disabled until
    // six new digits are typed. It is enabled only with exactly six code digits and a non-blank
    // fingerprint, and never while a connection attempt is underway.
    Button(
        onClick = {
            model.pair(hostOf(host), portOf(port), fingerprintOf(fingerprint), codeOf(code))
            setCode(code, "")
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = codeOf(code).length == 6 &&
            fingerprintOf(fingerprint).isNotBlank() &&
            connectionOf(connection) !is ConnectionState.Connecting,
    ) { Text(stringResource(R.string.pair_button)) }
}

/**
 * Reading the value during composition makes the caller recompose when discovery changes.
 */
private fun discoveredOf(discovered: State<DiscoveryState>): DiscoveryState = discovered.value
