/*
 * Asks the DAO to move the row by offset -1, the counterpart of moveRowDown.
 */
package dev.ralvilia

internal suspend fun moveRowUp(dao: RemoteDao, row: RemoteRow) {
    dao.move(row.id, -1)
}
