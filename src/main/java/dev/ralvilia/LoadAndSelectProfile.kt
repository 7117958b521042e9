/*
 * Loads a row's profile on the IO dispatcher, selects it, then timestamps the row.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState
import dev.ralvilia.ir.RemoteProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAndSelectProfile(
    dao: RemoteDao,
    row: RemoteRow,
    selected: MutableState<RemoteProfile?>
) {
    // A null result returns early, leaving the selection and the timestamp untouched.
    val loaded = withContext(Dispatchers.IO) { dao.loadProfile(row) } ?: return
    selected.value = loaded
    dao.touch(row.id, System.currentTimeMillis())
}
