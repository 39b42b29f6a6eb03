/*
 * Clicks SettingsActivity's preferences the way a user does and checks where each change lands:
 * the download manager's config and its fetch limit, the activity's night mode, and the default
 * Locale. chooseInList opens a ListPreference's dialog and clicks the row of a value. Changes that
 * arrive later are waited for with settle, which advances the main looper and sleeps the thread in
 * turns.
 */
package com.code.app.view.more.settings

import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.TwoStatePreference
import com.code.app.R
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Chooses [value] in [list]'s dialog, as the user does. */
fun chooseInList(list: ListPreference, value: String) {
    // findIndexOfValue gives -1 for a value the list lacks, so no valid row is clicked.
    list.performClick()
    // Idling runs the click's posted work before the latest dialog is read.
    shadowOf(Looper.getMainLooper()).idle()
    (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, list.findIndexOfValue(value), 0)
}

/** The Settings screen; a change reaches the download manager at once. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * Ten rounds of 100 ms looper time, each with a 20 ms sleep, give 1 s of looper time and at
     * least 200 ms of real time per call.
     */
    private fun settle() = repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    @Test
    fun wifiOnlyAndThreadsReachTheDownloadManager() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsActivity.SettingsFragment
        val wifi = fragment.findPreference<TwoStatePreference>(activity.getString(R.string.pref_key_only_wifi))!!
        wifi.performClick()
        chooseInList(fragment.findPreference(activity.getString(R.string.pref_key_thread_count))!!, "1")
        val manager = fragment.downloadManager!!
        // Polls at most 30 settles, 30 s of looper time, until both values reach the manager; the
        // asserts below then show which one never arrived.
        repeat(30) { if (!manager.config.onlyWifi || manager.getFetch().downloadManager.concurrentLimit != 1) settle() }
        assertTrue(wifi.isChecked)
        assertTrue(manager.config.onlyWifi)
        assertEquals(1, manager.getFetch().downloadManager.concurrentLimit)
    }

    @Test
    fun darkModeAndLanguageApplyToTheScreen() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsActivity.SettingsFragment
        fragment.findPreference<TwoStatePreference>(activity.getString(R.string.pref_key_night_mode_enabled))!!.performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, activity.delegate.localNightMode)
        settle() // the screen comes back in dark mode
        // Looked up again after the settle, instead of reusing the fragment clicked above.
        val language = (controller.get().supportFragmentManager.findFragmentById(R.id.settings_container) as SettingsActivity.SettingsFragment)
            .findPreference<ListPreference>(activity.getString(R.string.pref_key_language))!!
        val before = Locale.getDefault()
        // Locale's default is JVM-wide, so the finally restores it even when an assert fails.
        try {
            chooseInList(language, "fr")
            settle()
            assertEquals("fr", language.value)
            assertEquals(Locale.FRENCH.language, Locale.getDefault().language)
        } finally {
            Locale.setDefault(before)
        }
    }
}
