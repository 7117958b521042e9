/*
 * Draws one captured page of a scan list and lets the user move it up or down, rotate it or remove
 * it. Each action copies the shared `pages` list, changes one entry and assigns the copy back, so
 * every card recomposes from the new list. All four buttons are off while `busy` is set. The card
 * acts on the `index` it was built with, so it must be rebuilt whenever the list changes.
 */
package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Renders one scan page's header, thumbnail and edit buttons. `index` must be this page's current
 * position in `pages`.
 */
internal class ScanPageCard(
    private val index: Int,
    private val activity: DocumentScanActivity,
    private val page: ScanPage,
    private val color: MutableState<ScanColor>,
    private val pages: MutableState<List<ScanPage>>,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) = with(scope) {
        // Page numbers are one-based: index 0 reads as page 1.
        Text(
            stringResource(R.string.scan_page, index + 1),
            style = MaterialTheme.typography.titleMedium,
        )

        activity.ScanThumbnail(
            page,
            color.value,
        )

        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Up is disabled on the first page, so movePage is never asked to move index 0 to -1.
            TextButton(
                enabled = !busy.value && index > 0,
                onClick = {
                    DocumentScanActivity.movePage(
                        pages,
                        index,
                        index - 1,
                    )
                },
            ) {
                Icon(Icons.Filled.ArrowUpward, stringResource(R.string.scan_up))
            }
            // Down is disabled on the last page: with three pages lastIndex is 2, so the button is
            // off for index 2.
            TextButton(
                enabled = !busy.value &&
                    index < pages.value.lastIndex,
                onClick = {
                    DocumentScanActivity.movePage(
                        pages,
                        index,
                        index + 1,
                    )
                },
            ) {
                Icon(
                    Icons.Filled.ArrowDownward,
                    stringResource(R.string.scan_down),
                )
            }
            // Rotation moves a quarter turn and wraps, so 270 becomes (270 + 90) % 360 = 0. The
            // entry at index is replaced with a copy of the `page` this card was given.
            TextButton(
                enabled = !busy.value,
                onClick = {
                    val list = pages.value.toMutableList()
                    list[index] = page.copy(rotation = (page.rotation + 90) % 360)
                    pages.value = list
                },
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.RotateRight,
                    stringResource(R.string.scan_rotate),
                )
            }
            // The page leaves the list first, and then the activity is asked to discard the
            // capture at page.uri.
            TextButton(
                enabled = !busy.value,
                onClick = {
                    val list = pages.value.toMutableList()
                    list.removeAt(index)
                    pages.value = list
                    activity.discardCapture(page.uri)
                },
            ) {
                Icon(Icons.Filled.Delete, stringResource(R.string.scan_remove))
            }
        }
    }
}
