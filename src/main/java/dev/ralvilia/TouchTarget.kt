/*
 * Passes the current wall-clock time in milliseconds to the DAO's touch for the given target id.
 */
package dev.ralvilia

suspend fun touchTarget(dao: RemoteDao, targetId: String) = dao.touch(targetId, System.currentTimeMillis())
