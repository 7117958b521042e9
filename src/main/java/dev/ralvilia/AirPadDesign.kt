/*
 * Supplies the app's dark and light Material 3 color schemes, plus two composables built on them:
 * a pill-shaped status label and a temperature readout with lower and raise buttons. Both
 * composables take their colors from the ambient MaterialTheme. The gradient border of the
 * temperature pill is the exception: airPadGradient picks between the two schemes here by the
 * system dark-mode setting. The temperature control holds no state of its own. The caller supplies
 * the value, both enable flags and both click callbacks.
 */
package dev.ralvilia

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Shared ink tone for both schemes: dark onPrimary, onSecondary, onTertiary and surface, and light
 * onBackground and onSurface, so changing it shifts both themes.
 */
val AirPadInk = Color(0xFF121B2A)

/**
 * Dark primary, onPrimaryContainer and surfaceTint all use this value.
 */
val AirPadBlue = Color(0xFF91C7FF)

val AirPadSilver = Color(0xFFD8E3F3)

/**
 * Any color role not set here keeps the darkColorScheme default; surfaceVariant and
 * surfaceContainer are deliberately given the same value.
 */
val airPadDark: ColorScheme = darkColorScheme(
    primary = AirPadBlue,
    onPrimary = AirPadInk,
    primaryContainer = Color(0xFF203E60),
    onPrimaryContainer = AirPadBlue,
    secondary = AirPadSilver,
    onSecondary = AirPadInk,
    secondaryContainer = Color(0xFF25354B),
    onSecondaryContainer = AirPadSilver,
    tertiary = Color(0xFFFFADBF),
    onTertiary = AirPadInk,
    tertiaryContainer = Color(0xFF572D3B),
    onTertiaryContainer = Color(0xFFFFDEE6),
    background = Color(0xFF0B1220),
    onBackground = Color(0xFFF4F7FC),
    surface = AirPadInk,
    onSurface = Color(0xFFF4F7FC),
    surfaceVariant = Color(0xFF192638),
    onSurfaceVariant = Color(0xFFBCCADE),
    surfaceTint = AirPadBlue,
    outline = Color(0xFF899DB9),
    outlineVariant = Color(0xFF354762),
    surfaceContainer = Color(0xFF192638),
    surfaceContainerLow = Color(0xFF152132),
    surfaceContainerHigh = Color(0xFF223249),
    surfaceContainerHighest = Color(0xFF2A3B52),
)

/**
 * Light counterpart of airPadDark; primary and surfaceTint share one value, as do surfaceVariant
 * and surfaceContainer.
 */
val airPadLight: ColorScheme = lightColorScheme(
    primary = Color(0xFF2459A6),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCEBFF),
    onPrimaryContainer = Color(0xFF163860),
    secondary = Color(0xFF465F81),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE4EBF6),
    onSecondaryContainer = Color(0xFF253F62),
    tertiary = Color(0xFF9E3B57),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFDCE5),
    onTertiaryContainer = Color(0xFF511329),
    background = Color(0xFFF2F5FA),
    onBackground = AirPadInk,
    surface = Color(0xFFFFFFFF),
    onSurface = AirPadInk,
    surfaceVariant = Color(0xFFE8EEF7),
    onSurfaceVariant = Color(0xFF485B74),
    surfaceTint = Color(0xFF2459A6),
    outline = Color(0xFF607693),
    outlineVariant = Color(0xFFD2DDEA),
    surfaceContainer = Color(0xFFE8EEF7),
    surfaceContainerLow = Color(0xFFEDF2F9),
    surfaceContainerHigh = Color(0xFFE3EBF6),
    surfaceContainerHighest = Color(0xFFDCE6F3),
)

@Composable
fun airPadGradient(): Brush {
    // Reads the system setting rather than MaterialTheme.colorScheme, so the gradient follows dark
    // mode even where content is wrapped in a different theme.
    val scheme = if (isSystemInDarkTheme()) {
        airPadDark
    } else {
        airPadLight
    }
    // With no start or end given, linearGradient runs from the top-left to the bottom-right of the
    // area it paints, blending primary into secondary.
    return Brush.linearGradient(
        colors = listOf(scheme.primary, scheme.secondary),
    )
}

@Composable
fun AirPadStatus(
    label: Int,
    modifier: Modifier = Modifier,
    online: Boolean = false,
) {
    val scheme = MaterialTheme.colorScheme
    // Remembered across recompositions and used as the dot's alpha; it starts at 1f so the dot is
    // fully opaque until the first pulse.
    val pulse = remember { Animatable(1f) }
    // Briefly dims the indicator dot whenever the label changes while online.
    LaunchedEffect(label, online) {
        // The effect restarts on every change of label or online, cancelling any pulse in
        // progress; while offline it does nothing and the dot is not drawn.
        if (online) {
            // Snapping first and then animating makes each pulse run 0.6 → 1.0 alpha over 360 ms,
            // even if an earlier pulse was cut off partway.
            pulse.snapTo(0.6f)
            pulse.animateTo(1f, tween(360))
        }
    }
    Surface(
        modifier = modifier.semantics(mergeDescendants = false) {
            // A polite live region lets accessibility services announce the new label after
            // current speech instead of interrupting it.
            liveRegion = LiveRegionMode.Polite
        },
        shape = CircleShape,
        color = if (online) scheme.primaryContainer else scheme.surfaceContainer,
        contentColor = if (online) scheme.onPrimaryContainer else scheme.onSurface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot exists only while online; the offline pill shows text alone on
            // surfaceContainer.
            if (online) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(scheme.onPrimaryContainer.copy(alpha = pulse.value)),
                )
            }
            // The label is a string resource id, so callers pass R.string values, not text.
            Text(stringResource(label), style = MaterialTheme.typography.labelMedium)
        }
    }
}

/**
 * Displays value and forwards button clicks; clamping and limits are up to the caller through
 * canLower and canRaise.
 */
@Composable
fun AirPadTemperature(
    value: Int,
    canLower: Boolean,
    canRaise: Boolean,
    lower: () -> Unit,
    raise: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 1 dp border is painted with airPadGradient, so its colors follow the system theme.
        Surface(
            shape = CircleShape,
            color = scheme.surfaceContainer,
            contentColor = scheme.onSurface,
            border = BorderStroke(1.dp, airPadGradient()),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 28.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    stringResource(R.string.airpad_temperature),
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // airpad_degrees is formatted with value as its single argument.
                Text(
                    stringResource(R.string.airpad_degrees, value),
                    style = MaterialTheme.typography.headlineLarge,
                )
            }
        }
        // Each button gets weight 1f, so the two split the row width evenly after the 8 dp gap.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // When canLower is false the button is disabled and lower is not invoked; heightIn
            // keeps the touch target at least 48 dp tall.
            FilledTonalButton(
                lower,
                enabled = canLower,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            ) {
                // Literal glyph, not a string resource, so it is not localized.
                Text("-")
            }
            // Mirrors the lower button: canRaise gates raise.
            FilledTonalButton(
                raise,
                enabled = canRaise,
                modifier = Modifier.weight(1f).heightIn(min = 48.dp),
            ) {
                Text("+")
            }
        }
    }
}
