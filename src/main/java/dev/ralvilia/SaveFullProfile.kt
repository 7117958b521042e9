/*
 * Saves the catalog's full version of a profile chosen in the wizard, then closes the wizard and
 * selects what was saved.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.ir.RemoteProfile
import dev.ralvilia.ir.RemoteWizard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveFullProfile(
    dao: RemoteDao,
    catalog: TvCatalog,
    profile: RemoteProfile,
    wizard: RemoteWizard,
    wizardState: MutableState<RemoteWizard?>,
    selected: MutableState<RemoteProfile?>
) {
    val full = withContext(Dispatchers.IO) {
        // The wizard's brand overrides the profile's; with no catalog match, the given profile is
        // saved unchanged.
        catalog.findProfile(profile.deviceType, wizard.brand ?: profile.brand, profile.id) ?: profile
    }
    dao.save(full, System.currentTimeMillis())
    wizardState.value = null
    selected.value = full
}
