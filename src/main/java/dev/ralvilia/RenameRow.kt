/*
 * Renames the row to the name state's text, with surrounding whitespace trimmed.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState

internal suspend fun renameRow(dao: RemoteDao, row: RemoteRow, name: MutableState<String>) {
    dao.rename(row.id, name.value.trim())
}
