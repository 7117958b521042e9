package dev.ralvilia

import android.content.Context

/**
 * Thin suspend wrapper; exceptions from wakeComputer reach the caller unchanged.
 */
private suspend fun wakeComputerStep(context: Context, computer: ComputerRow) {
    wakeComputer(context, computer)
}
