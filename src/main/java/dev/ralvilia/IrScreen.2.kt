package dev.ralvilia

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.RemoteWizard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Read and write helpers for the screen's remembered state and the callback that starts the remote import.

private fun catalogBrandsByDeviceValue(state: MutableState<Map<String, List<String>>>): Map<String, List<String>> = state.value
/**
 * Compose sees only a new value assigned to state.value, not changes made inside the old map.
 */
private fun setCatalogBrandsByDevice(state: MutableState<Map<String, List<String>>>, v: Map<String, List<String>>) { state.value = v }

private fun seedsValue(state: MutableState<List<RemoteProfile>>): List<RemoteProfile> = state.value
private fun setSeeds(state: MutableState<List<RemoteProfile>>, v: List<RemoteProfile>) { state.value = v }
/**
 * rows is a read-only State, so it has no setter.
 */
private fun rowsValue(state: State<List<RemoteRow>>): List<RemoteRow> = state.value
private fun manualOrderValue(state: MutableState<Boolean>): Boolean = state.value
private fun setManualOrder(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun editingValue(state: MutableState<RemoteRow?>): RemoteRow? = state.value
private fun setEditing(state: MutableState<RemoteRow?>, v: RemoteRow?) { state.value = v }
private fun selectedValue(state: MutableState<RemoteProfile?>): RemoteProfile? = state.value
private fun setSelected(state: MutableState<RemoteProfile?>, v: RemoteProfile?) { state.value = v }
private fun candidatesValue(state: MutableState<RemoteWizard?>): RemoteWizard? = state.value
private fun setCandidates(state: MutableState<RemoteWizard?>, v: RemoteWizard?) { state.value = v }
private fun qrPreviewValue(state: MutableState<RemoteProfile?>): RemoteProfile? = state.value
private fun setQrPreview(state: MutableState<RemoteProfile?>, v: RemoteProfile?) { state.value = v }
private fun errorValue(state: MutableState<Boolean>): Boolean = state.value
private fun setError(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun importDeviceValue(state: MutableState<String>): String = state.value
private fun setImportDevice(state: MutableState<String>, v: String) { state.value = v }


/** Called with the document picked for import; starts loading the remote from it unless the picker was cancelled. */
private fun onImportPicked(
    scope: CoroutineScope,
    context: Context,
    importedRemote: String,
    importDevice: MutableState<String>,
    error: MutableState<Boolean>,
    qrPreview: MutableState<RemoteProfile?>,
    candidates: MutableState<RemoteWizard?>,
    uri: Uri?
) {
    // A null uri means the picker was cancelled, so nothing is launched and no state is touched.
    if (uri != null) {
        // launch returns at once; the import runs in scope and is cancelled along with it.
        scope.launch {
            // The state holders are passed rather than their values, so writes made in the
            // coroutine still reach the screen after this callback has returned.
            importRemote(context, uri, importedRemote, importDevice, error, qrPreview, candidates)
        }
    }
}
