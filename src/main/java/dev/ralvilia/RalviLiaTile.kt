/*
 * Opens the app from a quick settings tile click, choosing the launch call the running Android
 * release supports.
 */
package dev.ralvilia

import android.os.Build
import android.service.quicksettings.TileService

class RalviLiaTile : TileService() {
    override fun onClick() {
        super.onClick()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startActivityAndCollapse(quickPending(this))
        } else {
            startActivityAndCollapse(quickIntent(this))
        }
    }
}
