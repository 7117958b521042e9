package dev.ralvilia

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.Job

internal class IrDeckKeyTapHandler(private val start: State<() -> Job>) {
  // Keeps the started send running while the key is held and cancels it on release or cancellation.
  suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
    // Reading the State here, not at construction, uses whichever start lambda is current when the
    // press begins.
    val continuousRepeat = start.value()
    try {
      scope.tryAwaitRelease()
    } finally {
      continuousRepeat.cancel()
    }
  }
}
