/*
 * Wraps RiskPolicy for the UI, giving it a prompt authenticator, a device-secure check and the
 * elapsed-realtime clock. It runs checks in the given scope and exposes the last outcome as
 * Compose state in failed.
 */
package dev.ralvilia

import android.app.KeyguardManager
import android.os.SystemClock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity

import dev.ralvilia.data.RiskAction
import dev.ralvilia.data.RiskPolicy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RiskGate(
    activity: FragmentActivity,
    private val scope: CoroutineScope,
    private val selected: () -> Set<RiskAction>,
) {
    /**
     * getSystemService can return null, and the check below counts a missing manager as not
     * secure.
     */
    private val manager = activity.getSystemService(KeyguardManager::class.java)
    private val policy = RiskPolicy(
        PromptAuthenticator(activity),
        { manager?.isDeviceSecure == true },
        { SystemClock.elapsedRealtime() },
    )
    var failed by mutableStateOf(false)
        private set

    fun available() = policy.canConfigure()
    /**
     * failed is cleared before the check and then set from its result; selected() is read when the
     * check runs.
     */
    fun request(action: RiskAction, block: () -> Unit) { scope.launch { failed = false; val ok = policy.run(action, selected(), block); failed = !ok } }
    // Settings changes are always checked, as if POWER were protected
    fun verifyChange(block: () -> Unit) { scope.launch { val ok = policy.run(RiskAction.POWER, setOf(RiskAction.POWER), block); failed = !ok } }
    fun clear() = policy.clear()
}
