/*
 * Asks the DAO to delete the row matching the given row's id.
 */
package dev.ralvilia

suspend fun deleteRow(dao: RemoteDao, row: RemoteRow) = dao.delete(row.id)
