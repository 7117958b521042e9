/*
 * Deletes each staged file in order, discarding every delete result.
 */
package dev.ralvilia

import java.io.File
import java.util.ArrayList

suspend fun deleteStagedFiles(staged: ArrayList<File>) {
    staged.forEach(File::delete)
}
