package dev.ralvilia

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : FragmentActivity() {
    private val sharedFiles = MutableStateFlow<List<Uri>>(emptyList())
    private val sharedText = MutableStateFlow<String?>(null)
    private val invalidSharedText = MutableStateFlow(false)
    private val quickRequests = MutableStateFlow(0)

    private fun acceptShare(intent: Intent) {
        val files = SharedContent.files(intent)
        sharedFiles.value = files
        sharedText.value = SharedContent.text(intent, files.isNotEmpty())
        // Only a plain-text ACTION_SEND that brought no files and yielded no text counts as
        // invalid.
        invalidSharedText.value = files.isEmpty() && intent.action == Intent.ACTION_SEND &&
            intent.type == "text/plain" && sharedText.value == null
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the launch intent.
        setIntent(intent)
        acceptShare(intent)
        // A counter rather than a flag, so each quick-open request changes the value and still
        // reaches collectors even when one is already pending.
        if (intent.action == "dev.ralvilia.OPEN_QUICK") quickRequests.value += 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Installed before super.onCreate so violations during restoration are logged too, and
        // only in debug builds.
        if (BuildConfig.DEBUG) {
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build())
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().detectAll().penaltyLog().build())
        }
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        acceptShare(intent)
        if (intent.action == "dev.ralvilia.OPEN_QUICK") quickRequests.value += 1
        val tx = ConsumerIrTransmitter(this)
        val capabilities = CapabilityViewModel(tx)
        val touchPreferences = TouchPreferences(this)
        val riskSettings = RiskSettings(this)
        val airPadOnboarding = AirPadOnboarding(this)
        // Requires Android 12 (API 31) or later as well as Bluetooth hardware.
        val bluetoothMinimumsMet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)
        setContent {
            HomerunTheme {
                HomerunApp(
                    activity = this,
                    capabilities = capabilities,
                    sharedFiles = sharedFiles,
                    sharedText = sharedText,
                    invalidSharedText = invalidSharedText,
                    quickRequests = quickRequests,
                    bluetoothMinimumsMet = bluetoothMinimumsMet,
                    touchPreferences = touchPreferences,
                    riskSettings = riskSettings,
                    airPadOnboarding = airPadOnboarding,
                    transmitInfrared = { frequency, pattern -> tx.transmit(frequency, pattern) },
                )
            }
        }
    }

}
