package dev.ralvilia

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.ralvilia.data.SceneStep

@Composable
fun ColumnScope.nameAndFavoriteFields(
    nameState: MutableState<String>,
    favoriteState: MutableState<Boolean>,
) {
    // Scene names are capped at 100 characters.
    OutlinedTextField(
        value = nameState.value,
        onValueChange = { nameState.value = it.take(100) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.name)) },
    )
    PreferenceToggle(R.string.favorite, favoriteState.value, { favoriteState.value = it })
}

@Composable
fun ColumnScope.stepsFields(stepsState: MutableState<List<SceneStep>>) {
    stepsState.value.forEachIndexed { index, step ->
        Text(
            stringResource(
                R.string.scene_step_summary,
                index + 1,
                stringResource(stepLabel(step.kind)),
                step.delayMs,
            ),
        )
        ActionGrid(
            listOf(
                R.string.move_up to {
                    if (index > 0) {
                        // A new list is built and assigned rather than editing the current one, so
                        // the MutableState sees a changed value.
                        stepsState.value = stepsState.value.toMutableList().apply {
                            // removeAt runs first, so the step is reinserted one slot earlier:
                            // [A,B,C] at index 2 becomes [A,C,B].
                            add(index - 1, removeAt(index))
                        }
                    }
                },
                R.string.move_down to {
                    // The last step is checked against the current list at click time, so it never
                    // moves down.
                    if (index < stepsState.value.lastIndex) {
                        stepsState.value = stepsState.value.toMutableList().apply {
                            // After removeAt the list is one shorter, so index + 1 lands just past
                            // the old neighbour: [A,B,C] at index 0 becomes [B,A,C].
                            add(index + 1, removeAt(index))
                        }
                    }
                },
                R.string.delete to { stepsState.value = stepsState.value.filterIndexed { i, _ -> i != index } },
            ),
        )
    }
}
