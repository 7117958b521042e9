package dev.ralvilia

import android.content.Context
import androidx.core.content.edit

/**
 * Decides whether the first-run explainer is due and remembers once it has been seen.
 *
 * "New install" is read from [PackageInfo.firstInstallTime] versus [PackageInfo.lastUpdateTime]:
 * a fresh install has `firstInstallTime == lastUpdateTime`, while an update keeps the original
 * install time but advances the update time.
 */
internal class AirPadOnboarding(context: Context) {
    /**
     * Only the flag decides whether the explainer was seen.
     */
    private val app = context.applicationContext
    private val prefs by lazy { app.getSharedPreferences("airpad", Context.MODE_PRIVATE) }

    fun shouldShow(): Boolean {
        // The stored flag wins, so after finish() the explainer stays hidden even on a fresh
        // install.
        if (prefs.getBoolean("onboarding_seen", false)) return false
        val info = app.packageManager.getPackageInfo(app.packageName, 0)
        // Any update moves lastUpdateTime past firstInstallTime, so this is false once the app is
        // updated.
        return info.firstInstallTime == info.lastUpdateTime
    }

    fun finish() = prefs.edit { putBoolean("onboarding_seen", true) }
}
