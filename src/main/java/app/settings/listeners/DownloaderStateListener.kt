/*
 * Sets a switch preference once the downloader reports it started.
 */
package app.settings.listeners

import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import com.code.app.view.more.settings.SettingsActivity.SettingsFragment

/**
 * Applies a switch that waits for the downloader: once the downloader takes the request, the
 * switch gets [value] (which stores it).
 */
class DownloaderStateListener(
    private val fragment: SettingsFragment,
    private val preference: Preference,
    private val value: Boolean
) {
    fun onStarted() {
        // Skipped when the settings fragment was removed meanwhile; the preference must be a
        // TwoStatePreference or the cast throws.
        if (fragment.isAdded) (preference as TwoStatePreference).isChecked = value
    }
}
