/*
 * Persists a profile from a QR scan with the current time, then clears the preview and selects the
 * saved profile.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.ir.RemoteProfile

internal suspend fun saveScannedProfile(
    dao: RemoteDao,
    profile: RemoteProfile,
    qrPreview: MutableState<RemoteProfile?>,
    selected: MutableState<RemoteProfile?>
) {
    dao.save(profile, System.currentTimeMillis())
    qrPreview.value = null
    selected.value = profile
}
