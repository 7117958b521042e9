package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import dev.ralvilia.ir.EmitterTestRun
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.SendResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun IrEmitterPanel(transmitter: IrTransmitter) {
    // A new test run is created only when a different transmitter instance is passed;
    // recompositions with the same transmitter reuse it.
    val diagnostic = remember(transmitter) { EmitterTestRun(transmitter) }
    // While the run reports itself not visible, the panel draws nothing and registers no lifecycle
    // observer.
    if (!diagnostic.visible) return
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val scope = rememberCoroutineScope()
    // Starts false, so the panel opens collapsed and only the toggle button shows.
    var visible by remember { mutableStateOf(false) }
    // Non-null exactly while a test coroutine is running; it disables the Test button and enables
    // Stop.
    var job by remember { mutableStateOf<Job?>(null) }
    var failure by remember { mutableStateOf(false) }
    // A running test is cancelled when the screen stops or leaves composition.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) job?.cancel()
        }
        lifecycle.addObserver(observer)
        // The observer is removed and any running test is cancelled when this effect leaves
        // composition or the lifecycle object changes.
        onDispose {
            lifecycle.removeObserver(observer)
            job?.cancel()
        }
    }

    // Collapsing the panel also cancels a running test, so no test keeps emitting while its
    // controls are hidden.
    OutlinedButton(onClick = {
        visible = !visible
        if (!visible) job?.cancel()
    }) {
        Text(stringResource(R.string.emitter_test))
    }
    if (!visible) return

    Text(stringResource(R.string.emitter_help))
    // With no ranges, this message appears and the Test button below stays disabled.
    if (diagnostic.ranges.isEmpty()) Text(stringResource(R.string.no_carrier_ranges))
    diagnostic.ranges.forEach { range ->
        Text(
            stringResource(R.string.carrier_range, range.first, range.last),
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Button(
            onClick = {
                failure = false
                job = scope.launch {
                    try {
                        // The start call runs off the main thread; any result other than SENT
                        // counts as failure. If cancelled, withContext throws instead, so failure
                        // keeps its cleared value.
                        failure = withContext(Dispatchers.IO) {
                            diagnostic.start()
                        } != SendResult.SENT
                    } finally {
                        // Runs after success, failure or cancellation, so the buttons always
                        // return to their idle state.
                        job = null
                    }
                }
            },
            enabled = job == null && diagnostic.ranges.isNotEmpty(),
        ) { Text(stringResource(R.string.test_emitter)) }
        OutlinedButton({ job?.cancel() }, enabled = job != null) {
            Text(stringResource(R.string.stop))
        }
    }
    // Cleared whenever a new test starts, so the error reflects only the latest run.
    if (failure) {
        Text(
            stringResource(R.string.ir_send_error),
            color = MaterialTheme.colorScheme.error,
        )
    }
}
