/*
 * Asks the DAO to move the row by offset +1, the counterpart of moveRowUp.
 */
package dev.ralvilia

internal suspend fun moveRowDown(dao: RemoteDao, row: RemoteRow) {
    dao.move(row.id, 1)
}
