package dev.ralvilia

import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import dev.ralvilia.data.DeviceAuthenticator
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The [DeviceAuthenticator] for real devices: shows a system [BiometricPrompt] and resumes with
 * whether it was satisfied. Tied to a host [FragmentActivity].
 *
 * It always allows **device credential** (PIN/pattern/password) via `setAllowedAuthenticators`,
 * combined with **strong biometrics** on API 30+ and **weak biometrics** below 30.
 */
internal class PromptAuthenticator(private val activity: FragmentActivity) : DeviceAuthenticator {

    /**
     * The coroutine resumes at most once: each resume checks isActive, so a callback arriving
     * after cancellation or after an earlier result is ignored.
     */
    override suspend fun authenticate(): Boolean = suspendCancellableCoroutine { cont ->
        val prompt = BiometricPrompt(
            activity,
            ContextCompat.getMainExecutor(activity),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    if (cont.isActive) cont.resume(true)
                }

                // onAuthenticationFailed is not overridden, so a rejected attempt keeps the prompt
                // open; only success or an error ends it.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // User-cancelled, lockout, no-hardware, etc. — either way: not verified.
                    if (cont.isActive) cont.resume(false)
                }
            },
        )
        // If the coroutine is cancelled, dismiss the prompt.
        cont.invokeOnCancellation { prompt.cancelAuthentication() }

        // BIOMETRIC_STRONG combined with DEVICE_CREDENTIAL is not supported below API 30, so older
        // devices fall back to weak biometrics.
        val allowed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        } else {
            BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
        }
        // No negative button is set, because the builder rejects one when DEVICE_CREDENTIAL is
        // allowed.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.unlock_title))
            .setAllowedAuthenticators(allowed)
            .build()
        // If authenticate throws, no callback will fire, so without this the coroutine would stay
        // suspended.
        try {
            prompt.authenticate(info)
        } catch (e: Throwable) {
            // The prompt could not be shown: not verified.
            if (cont.isActive) cont.resume(false)
        }
    }
}
