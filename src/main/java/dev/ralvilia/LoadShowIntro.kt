/*
 * Asks onboarding on the IO dispatcher whether the intro should show, then stores the answer in
 * showIntro.
 */
package dev.ralvilia

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadShowIntro(onboarding: AirPadOnboarding, showIntro: MutableState<Boolean?>) {
    showIntro.value = withContext(Dispatchers.IO) { onboarding.shouldShow() }
}
