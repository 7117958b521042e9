package dev.ralvilia

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Opens [ScanActivity] in a [ScanMode] and hands back the text it read, or null when the scan was
 * cancelled. ScanActivity reads the mode from the "mode" extra and answers in the "value" extra.
 */
class RemoteScanContract : ActivityResultContract<ScanMode, String?>() {
    override fun createIntent(context: Context, input: ScanMode): Intent =
        Intent(context, ScanActivity::class.java).putExtra("mode", input.name)

    override fun parseResult(resultCode: Int, intent: Intent?): String? =
        if (resultCode == Activity.RESULT_OK) intent?.getStringExtra("value") else null
}
