/*
 * Composes a touchpad: a 260dp surface whose raw pointer events go through a GestureInterpreter,
 * and whose returned PointerAction lists are forwarded to send one action at a time, followed by
 * rows of click, scroll and keyboard buttons. Each gesture calls begin on the first down, then
 * update on every event while any pointer is pressed, then end once, either normally when all
 * pointers lift or as cancelled if the loop is interrupted. Positions reach the interpreter in dp,
 * not pixels. The pointer block is keyed on settings, so a new settings value restarts it with a
 * fresh interpreter.
 */
package dev.ralvilia

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import dev.ralvilia.hid.ButtonAction
import dev.ralvilia.hid.GestureInterpreter
import dev.ralvilia.hid.PointerAction
import dev.ralvilia.hid.PointerButton
import dev.ralvilia.hid.TouchSettings

/** Touchpad surface whose touches are turned into pointer actions by a [GestureInterpreter], plus button rows. */
@Composable
fun TouchPad(
    settings: TouchSettings,
    onKeyboard: () -> Unit,
    send: (PointerAction) -> Unit
) {
    // rememberUpdatedState lets the long-running pointer coroutine and the semantics lambda call
    // the newest send without restarting gesture handling when the caller passes a new lambda.
    val dispatch by rememberUpdatedState(send)
    val label = stringResource(R.string.touchpad)
    val help = stringResource(R.string.touchpad_help)
    val leftClickLabel = stringResource(R.string.left_click)
    val colors = MaterialTheme.colorScheme
    // Faint color for the decorative dot grid drawn behind the label card.
    val dotColor = colors.onSurfaceVariant.copy(alpha = 0.24f)

    Surface(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(260.dp)
                .semantics {
                    contentDescription = label
                    // Gives accessibility services an activate action that sends a single left
                    // click and reports it as handled.
                    onClick(label = leftClickLabel) {
                        dispatch(PointerAction.Button(PointerButton.LEFT, ButtonAction.CLICK))
                        true
                    }
                }
                .pointerInput(settings) {
                    // Created outside awaitEachGesture, so one interpreter instance is shared by
                    // every gesture until settings change and the block restarts.
                    val gestures = GestureInterpreter(settings)
                    awaitEachGesture {
                        // requireUnconsumed = false starts a gesture even when another handler has
                        // already consumed the down.
                        val first = awaitFirstDown(requireUnconsumed = false)
                        // Pixel positions are divided by density; at density 2.5, x = 250px
                        // reaches begin as 100dp.
                        dispatchAll(
                            gestures.begin(
                                first.uptimeMillis,
                                first.position.x / density,
                                first.position.y / density
                            ),
                            dispatch
                        )
                        // Marks the down as handled for other pointer handlers.
                        first.consume()
                        // Holds the newest timestamp seen, so the cancelled end in finally can
                        // still pass a real time.
                        var lastTime = first.uptimeMillis
                        // Set once the gesture ended normally, so no aborting end is sent afterwards.
                        var ended = false
                        // If the coroutine is cancelled while suspended in awaitPointerEvent, for
                        // example on a settings change or when the pad leaves composition, the
                        // finally block still closes the gesture.
                        try {
                            while (true) {
                                val event = awaitPointerEvent()
                                // Uses the newest timestamp among all changes in this event.
                                lastTime = event.changes.maxOf { it.uptimeMillis }
                                // Released pointers drop out here, so the finger count and
                                // centroid cover only pointers still down.
                                val active = event.changes.filter { it.pressed }
                                if (active.isEmpty()) {
                                    // A normal end runs when the last pointer lifts, using that
                                    // event's time.
                                    dispatchAll(gestures.end(lastTime), dispatch)
                                    ended = true
                                    break
                                }
                                // Takes the centroid of the pressed pointers in dp, summing in
                                // Double; two fingers at 100px and 300px with density 2 give (400
                                // / 2) / 2 = 100dp.
                                val x = active.sumOf { it.position.x.toDouble() }.toFloat() / active.size / density
                                val y = active.sumOf { it.position.y.toDouble() }.toFloat() / active.size / density
                                // The number of pressed pointers is passed along with the
                                // centroid.
                                dispatchAll(gestures.update(lastTime, active.size, x, y), dispatch)
                                // Consumes every change, including released ones, so other
                                // handlers see them as handled.
                                event.changes.forEach { it.consume() }
                            }
                        } finally {
                            // Skipped after a normal end, so the interpreter never receives two
                            // ends for one gesture.
                            if (!ended) {
                                dispatchAll(gestures.end(lastTime, cancelled = true), dispatch)
                            }
                        }
                    }
                },
        shape = RoundedCornerShape(24.dp),
        color = colors.surfaceContainer,
        border = BorderStroke(1.5.dp, airPadGradient())
    ) {
        Box(contentAlignment = Alignment.Center) {
            Box(
                Modifier
                    .matchParentSize()
                    .background(
                        Brush.radialGradient(
                            listOf(colors.surfaceContainerHigh, colors.surfaceContainerLow)
                        )
                    )
            )
            // The loops start at 1 and stop below size / spacing, so no dots sit on the edges; a
            // width of 360px with 45px spacing gives columns 1 to 7 at 45px through 315px.
            Canvas(Modifier.matchParentSize()) {
                val spacing = 18.dp.toPx()
                val radius = 1.dp.toPx()
                for (x in 1 until (size.width / spacing).toInt()) {
                    for (y in 1 until (size.height / spacing).toInt()) {
                        drawCircle(
                            color = dotColor,
                            radius = radius,
                            center = Offset(x * spacing, y * spacing)
                        )
                    }
                }
            }
            // A centered card shows the icon, the title and the help text above the grid.
            Surface(
                shape = MaterialTheme.shapes.large,
                color = colors.surfaceContainerHigh
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = colors.primaryContainer
                    ) {
                        Box(Modifier.size(38.dp), contentAlignment = Alignment.Center) {
                            HubIcon(
                                drawable = R.drawable.hub_pointer,
                                tint = colors.onPrimaryContainer
                            )
                        }
                    }
                    Text(label, style = MaterialTheme.typography.titleLarge)
                    Text(stringResource(R.string.tap_to_move), textAlign = TextAlign.Center)
                    Text(help, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each pair maps a pointer button to its label, and each button sends a CLICK for that
        // button; equal weights split the row into thirds.
        listOf(
            PointerButton.LEFT to R.string.left_click,
            PointerButton.MIDDLE to R.string.middle_click,
            PointerButton.RIGHT to R.string.right_click
        ).forEach { (button, name) ->
            FilledTonalButton(
                onClick = { dispatch(PointerAction.Button(button, ButtonAction.CLICK)) },
                modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                contentPadding = PaddingValues(6.dp)
            ) { Text(stringResource(name), textAlign = TextAlign.Center) }
        }
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Scroll up sends Scroll(0, 1) and scroll down sends Scroll(0, -1), one step per tap.
        OutlinedButton(
            onClick = { dispatch(PointerAction.Scroll(0, 1)) },
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            contentPadding = PaddingValues(6.dp)
        ) { Text(stringResource(R.string.airpad_scroll_up), textAlign = TextAlign.Center) }
        OutlinedButton(
            onClick = { dispatch(PointerAction.Scroll(0, -1)) },
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            contentPadding = PaddingValues(6.dp)
        ) { Text(stringResource(R.string.airpad_scroll_down), textAlign = TextAlign.Center) }
        // Calls onKeyboard directly instead of sending a pointer action.
        OutlinedButton(
            onClick = onKeyboard,
            modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            contentPadding = PaddingValues(6.dp)
        ) { Text(stringResource(R.string.mode_keyboard), textAlign = TextAlign.Center) }
    }
}

/**
 * Forwards actions in list order; an empty list sends nothing.
 */
private fun dispatchAll(actions: List<PointerAction>, send: (PointerAction) -> Unit) {
    for (action in actions) send(action)
}
