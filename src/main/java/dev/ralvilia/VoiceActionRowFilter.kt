/*
 * Rejects every ComputerRow because the check always returns false.
 */
package dev.ralvilia

internal class VoiceActionRowFilter {
    suspend operator fun invoke(row: ComputerRow): Boolean = false
}
