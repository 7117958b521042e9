package dev.ralvilia

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import dev.ralvilia.hid.TouchSettings

// The first-run explainer, one slide a page.
private val introSlides = listOf(
    IntroSlide(R.string.airpad_intro_pc, R.string.airpad_intro_pc_detail, R.drawable.hub_computer),
    IntroSlide(R.string.airpad_intro_remotes, R.string.airpad_intro_remotes_detail, R.drawable.hub_infrared),
    IntroSlide(R.string.airpad_intro_scenes, R.string.airpad_intro_scenes_detail, R.drawable.hub_scenes),
)

/** The first-run explainer: its slides one after another; Skip or the last page's button ends it. */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    var page by rememberSaveable { mutableIntStateOf(0) }
    val slide = introSlides[page]
    val last = page == introSlides.lastIndex
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.windowInsetsPadding(WindowInsets.safeDrawing).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TextButton(onClick = onFinish, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(R.string.airpad_skip))
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .semantics { contentDescription = "${page + 1}/${introSlides.size}" },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            ) {
                HubIcon(slide.icon, Modifier.size(72.dp), tint = MaterialTheme.colorScheme.primary)
                Text(stringResource(slide.title), style = MaterialTheme.typography.headlineSmall)
                Text(
                    stringResource(slide.description),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Button(
                onClick = { if (last) onFinish() else page++ },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                Text(stringResource(if (last) R.string.airpad_get_started else R.string.next))
            }
        }
    }
}

/**
 * The app's header: the brand mark, the connection status (when known) and the voice button.
 * [online] marks the status as live while a computer is online.
 */
@Composable
fun BrandHeader(statusText: Int?, online: Boolean, onOpenVoice: () -> Unit) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(R.drawable.ralvilia_mark), contentDescription = null, modifier = Modifier.size(28.dp))
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            if (statusText != null) AirPadStatus(statusText, online = online)
            OutlinedButton(onClick = onOpenVoice, modifier = Modifier.heightIn(min = 44.dp)) {
                Text(stringResource(R.string.voice_quick_button))
            }
        }
    }
}

/** The background every tab is drawn on. */
@Composable
fun RemoteBackdrop(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier.background(MaterialTheme.colorScheme.background), content = content)
}

/** Pointer sensitivity, scroll direction and handedness, saved as soon as they change. */
@Composable
fun PointerSettings(settings: TouchSettings, onSettingsChanged: (TouchSettings) -> Unit) {
    Text(stringResource(R.string.sensitivity))
    // The range is the one TouchPreferences keeps when it saves.
    Slider(
        value = settings.sensitivity,
        onValueChange = { onSettingsChanged(settings.copy(sensitivity = it)) },
        valueRange = 0.2f..4f,
        modifier = Modifier.controlLabel(stringResource(R.string.sensitivity)),
    )
    HubSwitchRow(settings.naturalScroll, { onSettingsChanged(settings.copy(naturalScroll = it)) }, R.string.natural_scroll, autoScroll = false)
    HubSwitchRow(settings.leftHanded, { onSettingsChanged(settings.copy(leftHanded = it)) }, R.string.left_handed, autoScroll = false)
}

/** The label of the settings button that opens the Bluetooth touchpad and keyboard. */
@Composable
internal fun pairLabel() {
    Text(stringResource(R.string.bluetooth_controls))
}
