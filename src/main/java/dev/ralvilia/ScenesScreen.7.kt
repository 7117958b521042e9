package dev.ralvilia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.ralvilia.data.StepKind

// Body of the choice picker dialog: a search field, the match count and the
// list of matching options.
@Composable
private fun ChoiceColumn(
    query: MutableState<String>,
    filtered: List<Option>,
    options: List<Option>,
    select: (String) -> Unit,
    show: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        OutlinedTextField(
            value = query.value,
            // The search text is capped at 100 characters.
            onValueChange = { query.value = it.take(100) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.search)) },
            singleLine = true,
        )
        Text(
            text = stringResource(R.string.catalog_matches_count, filtered.size, options.size),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (filtered.isEmpty()) {
            Text(stringResource(R.string.no_catalog_matches))
        } else {
            // The list is capped at 320dp tall and scrolls beyond that.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keys must be unique within filtered, since LazyColumn rejects duplicate keys;
                // keying by option.key also keeps each row tied to its option as the filter
                // changes.
                items(filtered, key = { it.key }) { option ->
                    TextButton(onClick = {
                        select(option.key)
                        show.value = false
                    }) {
                        Text(option.label, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

@Composable
private fun ChoiceDismissButton(show: MutableState<Boolean>) {
    // Closing here leaves the current selection untouched.
    TextButton(onClick = { show.value = false }) { Text(stringResource(R.string.cancel)) }
}

/**
 * The when has no else branch, so a new StepKind will not compile until it gets a label.
 */
private fun stepLabel(kind: StepKind): Int = when (kind) {
    StepKind.IR -> R.string.infrared
    StepKind.TV -> R.string.smart_tv
    StepKind.COMPUTER -> R.string.computer
    StepKind.WAKE -> R.string.wake
    StepKind.WAIT -> R.string.wait_step
}
