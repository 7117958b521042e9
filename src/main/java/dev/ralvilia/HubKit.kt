package dev.ralvilia

import androidx.compose.foundation.background
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The app's theme: the AirPad colour schemes, chosen by the system dark-mode setting.
 */
@Composable
fun RalviLiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) airPadDark else airPadLight,
        content = content,
    )
}

/**
 * A tab's page: a scrolling column on the background colour. Callers leave it early with
 * `return@HubPage`.
 */
@Composable
fun HubPage(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

/** A page's title and, below it, an optional line of detail. */
@Composable
fun HubIntro(title: Int, detail: Int? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            stringResource(title),
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.semantics { heading() },
        )
        if (detail != null) {
            Text(
                stringResource(detail),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** A drawable resource as an icon, tinted with the current content colour unless told. */
@Composable
fun HubIcon(drawable: Int, modifier: Modifier = Modifier, tint: Color = LocalContentColor.current) {
    Icon(painterResource(drawable), contentDescription = null, modifier = modifier.size(24.dp), tint = tint)
}

/**
 * A card holding one group of controls, with an optional title and icon. Callers leave it early
 * with `return@HubSection`.
 */
@Composable
fun HubSection(
    titleRes: Int? = null,
    iconRes: Int? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surfaceContainer,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (titleRes != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (iconRes != null) HubIcon(iconRes, tint = MaterialTheme.colorScheme.primary)
                    Text(
                        stringResource(titleRes),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.semantics { heading() },
                    )
                }
            }
            content()
        }
    }
}

/** An error message in the error colours. */
@Composable
fun HubError(messageRes: Int) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        Text(stringResource(messageRes), modifier = Modifier.padding(12.dp), style = MaterialTheme.typography.bodyMedium)
    }
}

/** What a list shows while it has nothing: an icon, a title and an optional detail. */
@Composable
fun HubEmpty(icon: Int, title: Int, detail: Int? = null) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        HubIcon(icon, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
        if (detail != null) {
            Text(stringResource(detail), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A back button naming where it leads. */
@Composable
fun HubBack(title: Int = R.string.back, onBack: () -> Unit) {
    TextButton(onClick = onBack, modifier = Modifier.heightIn(min = 44.dp)) {
        // The chevron art points forwards; a back button shows it mirrored.
        HubIcon(R.drawable.hub_chevron, Modifier.padding(end = 4.dp).scale(scaleX = -1f, scaleY = 1f))
        Text(stringResource(title))
    }
}

/** A call to action shown where a list is still empty. */
@Composable
fun HubHero(
    kickerRes: Int,
    titleRes: Int,
    detailRes: Int,
    actionRes: Int,
    enabled: Boolean = true,
    onAction: () -> Unit,
) {
    HubSection {
        Text(stringResource(kickerRes), style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.primary)
        Text(stringResource(titleRes), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(detailRes), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        FilledTonalButton(onClick = onAction, enabled = enabled, modifier = Modifier.heightIn(min = 44.dp)) {
            Text(stringResource(actionRes))
        }
    }
}

/** The device a screen is connected to, with a button that ends the connection. */
@Composable
fun HubConnection(label: String, icon: Int, status: Int? = null, onDisconnect: () -> Unit) {
    HubSection {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            HubIcon(icon, tint = MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f)) {
                Text(label, style = MaterialTheme.typography.titleMedium)
                if (status != null) AirPadStatus(status, online = true)
            }
            OutlinedButton(onClick = onDisconnect, modifier = Modifier.heightIn(min = 44.dp)) {
                Text(stringResource(R.string.disconnect))
            }
        }
    }
}

/** One segmented row choosing between modes, each named by its string resource id. */
@Composable
fun HubModes(options: List<Int>, selected: Int, onSelect: (Int) -> Unit) {
    SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option == selected,
                onClick = { onSelect(option) },
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                modifier = Modifier.widthIn(min = 44.dp),
            ) {
                Text(stringResource(option), maxLines = 1)
            }
        }
    }
}

/** A labelled switch whose whole row toggles it; with [autoScroll] a toggle brings the row into view. */
@Composable
fun HubSwitchRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: Int, autoScroll: Boolean = true) {
    val requester = remember { BringIntoViewRequester() }
    LaunchedEffect(checked) { if (autoScroll) requester.bringIntoView() }
    Row(
        modifier = Modifier
            .bringIntoViewRequester(requester)
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(label), modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}
