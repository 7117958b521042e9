/*
 * On any incoming share, whether files, text or an invalid one, switches to the computers Wi-Fi
 * mode and the computer tab, and otherwise changes nothing.
 */
package dev.ralvilia

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State

internal suspend fun updateShareState(shared: State<List<Uri>>, textShare: State<String?>, invalidShare: State<Boolean>, wifiMode: MutableIntState, selected: MutableIntState) {
    if (shared.value.isNotEmpty() || textShare.value != null || invalidShare.value) {
        wifiMode.intValue = R.string.wifi_mode_computers
        selected.intValue = R.string.computer
    }
}
