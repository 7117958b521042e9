package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun ActionGrid(actions: List<Pair<Int, () -> Unit>>) {
    // With five choices this gives a row of three and a row of two. weight(1f) splits each row
    // evenly, so the two bottom buttons are wider than the three above.
    actions.chunked(3).forEach { rowItems ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            rowItems.forEach { (label, onClick) ->
                FilledTonalButton(
                    onClick = onClick,
                    modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                    contentPadding = PaddingValues(6.dp),
                ) {
                    Text(stringResource(label), textAlign = TextAlign.Center)
                }
            }
        }
    }
}
