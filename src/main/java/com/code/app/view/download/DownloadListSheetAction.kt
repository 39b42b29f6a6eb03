/*
 * Opens a system settings screen from the connect sheet; the Wi-Fi intent is both kind 3's target
 * and the fallback when the cast screen can't be started.
 */
package com.code.app.view.download

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import android.view.View

/**
 * Entries of the toolbar's connect sheets, chosen by [kind]: 3 opens the Wi-Fi settings, where
 * Wi-Fi Direct devices are paired; 1 opens the cast settings to reach a TV on the same Wi-Fi,
 * falling back to the Wi-Fi settings when the device has no cast screen.
 */
class DownloadListSheetAction(
    val fragment: DownloadListFragment,
    val kind: Int,
) : View.OnClickListener, (View) -> Unit {
    override fun onClick(v: View?) {
        val activity = fragment.activity ?: return
        val wifi = Intent(Settings.ACTION_WIFI_SETTINGS)
        val intent = if (kind == 1) Intent("android.settings.CAST_SETTINGS") else wifi
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // The identity check limits the retry to a failed cast intent; a failed Wi-Fi screen
            // ends here, and runCatching drops any error from the retry.
            if (intent !== wifi) runCatching { activity.startActivity(wifi) }
        }
    }

    override fun invoke(v: View) = onClick(v)
}
