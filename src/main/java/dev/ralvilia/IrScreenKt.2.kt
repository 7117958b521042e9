package dev.ralvilia

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import dev.ralvilia.ir.IrTransmitter
import dev.ralvilia.ir.RemoteWizard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Accessors for the wizard panel's remembered state.
private val MutableIntState.readWizardRevision: Int
    get() = intValue

private fun MutableIntState.writeWizardRevision(value: Int) {
    intValue = value
}

private val MutableState<Boolean>.readWizardFailed: Boolean
    get() = value

private fun MutableState<Boolean>.writeWizardFailed(value: Boolean) {
    this.value = value
}

private val MutableState<Boolean>.readWizardBusy: Boolean
    get() = value

private fun MutableState<Boolean>.writeWizardBusy(value: Boolean) {
    this.value = value
}

private val MutableState<String>.readWizardQuery: String
    get() = value

private fun MutableState<String>.writeWizardQuery(value: String) {
    this.value = value
}

private fun importWizardDevice(onImport: (String) -> Unit, wizard: RemoteWizard) {
    // Throws IllegalStateException when the wizard has no device.
    onImport(checkNotNull(wizard.device))
}

private fun startWizardImport(
    scope: CoroutineScope,
    wizard: RemoteWizard,
    busy: MutableState<Boolean>,
    catalog: TvCatalog,
    transmitter: IrTransmitter,
    failed: MutableState<Boolean>,
    revision: MutableIntState,
) {
    scope.launch {
        runWizardImport(wizard, busy, catalog, transmitter, failed, revision)
    }
}

private suspend fun runWizardImport(
    wizard: RemoteWizard,
    busy: MutableState<Boolean>,
    catalog: TvCatalog,
    transmitter: IrTransmitter,
    failed: MutableState<Boolean>,
    revision: MutableIntState,
) {
    // A second call while an import is still running returns here without work, so imports never
    // overlap through this path.
    if (busy.readWizardBusy) return
    busy.writeWizardBusy(true)
    failed.writeWizardFailed(false)
    // One snapshot feeds every password field, so they all describe the same wizard state.
    val before = wizard.snapshot()
    val password = TvCatalog.Password(
        brand = before.brand,
        hex = before.password,
        asciiFallback = before.passwordAsciiFallback,
        preferAscii = before.preferCatalogAsciiFallback,
    )
    val result = runCatching {
        val remote = catalog.remotesFor(password, transmitter).firstOrNull()?.remote ?: error("No compatible remote")
        // Prefers a function named Power, in any case, else the first one; an empty function list
        // throws, and runCatching turns that into a failure.
        val fn = remote.functions.firstOrNull { it.name.equals("Power", true) } ?: remote.functions.first()
        import(remote, fn)
    }
    // Busy is cleared before the outcome is handled, on both success and failure.
    busy.writeWizardBusy(false)
    result.onSuccess { imported ->
        wizard.succeed(imported)
        revision.writeWizardRevision(revision.readWizardRevision + 1)
    }.onFailure { failed.writeWizardFailed(true) }
}
private fun importWizardDeviceOrDefault(onImport: (String) -> Unit, wizard: RemoteWizard) {
    // With no device, the import falls back to "TV".
    onImport((wizard.device) ?: "TV")
}
