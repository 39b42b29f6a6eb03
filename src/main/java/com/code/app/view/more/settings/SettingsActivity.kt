/*
 * Hosts SettingsFragment in a FrameLayout and forwards activity and permission results to a
 * helper, set through StorageActivity, before the default handling. The fragment wires each
 * preference to a SettingsPreferenceListener, listens to preference changes while resumed and runs
 * ConfigRequests through ConfigRunner. A chosen folder travels from requestDirectory to
 * onActivityResult, which keeps the tree permission and saves the folder's address under the
 * preference key.
 */
package com.code.app.view.more.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.downloader.query.AppHelpers
import app.request.ConfigRequest
import app.settings.listeners.DownloadConfigListener
import app.settings.listeners.DownloaderStateListener
import app.settings.listeners.SettingsPreferenceListener
import com.code.app.R
import com.code.app.downloader.manager.DownloadManager3
import com.code.app.safhelper.ActivityResultHandler
import app.di.DiComponent
import java.util.Locale
import storage.StorageActivity

/**
 * The Settings screen; it runs in the app's language and night mode. The folder picker's helper
 * gets the activity and permission results first.
 */
class SettingsActivity : AppCompatActivity(), StorageActivity {
    private var resultHandler: ActivityResultHandler? = null

    override fun setResultHandler(handler: ActivityResultHandler?) {
        resultHandler = handler
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A handler that reports true takes the result and the default handling is skipped; with
        // no handler, or a false answer, super runs.
        if (resultHandler?.handleResult(this, requestCode, resultCode, data) == true) return
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Permission results reach the same handler as an OK result with no data, told apart only
        // by the request code; the grants themselves are not passed on.
        if (resultHandler?.handleResult(this, requestCode, Activity.RESULT_OK, null) == true) return
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppHelpers.withAppLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The container needs this id so the fragment transaction below can find it.
        val container = FrameLayout(this).apply { id = R.id.settings_container }
        setContentView(container)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.title_settings)
        // On re-creation the fragment manager restores the existing fragment, so adding another
        // here would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.settings_container, SettingsFragment()).commit()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /** Makes [locale] the default; the recreated screen reads the saved language (attachBaseContext). */
    fun applyLocale(locale: Locale) {
        // Changes only the process default locale; this screen's resources keep the locale from
        // attachBaseContext until it is recreated.
        Locale.setDefault(locale)
    }

    /** The settings list; every change to a download setting is applied to the download manager. */
    class SettingsFragment : PreferenceFragmentCompat() {
        /** The minimum free space before the low-space warning, in bytes, and its unit (MB). */
        val defaultLimit: Long = 100L * 1024 * 1024
        /**
         * This unit is 1,048,576 bytes; defaultLimit is 100 of them, 104,857,600 bytes.
         */
        val limitUnit: Long = 1024L * 1024

        /**
         * Resolved through the DI component on every read; null when any link of the chain is
         * missing.
         */
        val downloadManager: DownloadManager3?
            get() = DiComponent.of(requireContext())?.component()?.downloadManager()?.get()

        /** Runs a ConfigRequest for a switch that the downloader must take up. */
        val downloader = ConfigRunner()

        /**
         * Created with this fragment and registered only while it is resumed.
         */
        private val configListener = DownloadConfigListener(this)

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
            val preferences = preferenceManager.sharedPreferences
            find(R.string.key_download_directory)?.apply {
                // Shows the saved folder address, or the not-set text when none is saved.
                summary = preferences?.getString(key, null) ?: getString(R.string.pref_summary_not_set)
                onPreferenceClickListener = SettingsPreferenceListener(0, this@SettingsFragment)
            }
            find(R.string.pref_key_limit_host_list)?.onPreferenceClickListener = SettingsPreferenceListener(6, this)
            find(R.string.pref_download_rank)?.onPreferenceClickListener = SettingsPreferenceListener(7, this)
            find(R.string.pref_key_night_mode_enabled)?.onPreferenceChangeListener = SettingsPreferenceListener(3, this)
            find(R.string.pref_key_language)?.onPreferenceChangeListener = SettingsPreferenceListener(4, this)
            find(R.string.pref_key_only_wifi)?.onPreferenceChangeListener = SettingsPreferenceListener(5, this)
            find(R.string.pref_key_use_sign_in)?.onPreferenceChangeListener = SettingsPreferenceListener(7, this)
        }

        override fun onResume() {
            super.onResume()
            // Registered in onResume and removed in onPause, so changes made while the screen is
            // hidden are not heard here.
            preferenceManager.sharedPreferences?.registerOnSharedPreferenceChangeListener(configListener)
        }

        override fun onPause() {
            preferenceManager.sharedPreferences?.unregisterOnSharedPreferenceChangeListener(configListener)
            super.onPause()
        }

        /** Lets the user pick a folder; its address is saved under [preference]'s key. */
        fun requestDirectory(preference: Preference, requestCode: Int): Boolean {
            // Remembered so that onActivityResult knows which preference gets the picked folder.
            pendingDirectory = preference
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode)
            return true
        }

        @Deprecated("Deprecated in Java")
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            val preference = pendingDirectory ?: return
            val uri = data?.data
            // Another request code, a result that is not OK or a missing URI changes nothing and
            // leaves pendingDirectory set.
            if ((requestCode != 1234 && requestCode != 1235) || resultCode != Activity.RESULT_OK || uri == null) return
            pendingDirectory = null
            // Keeps read and write access to the tree after the app restarts.
            requireContext().contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            // The address is saved as the URI's string form, and the summary shows the same text.
            preferenceManager.sharedPreferences?.edit()?.putString(preference.key, uri.toString())?.apply()
            preference.summary = uri.toString()
        }

        private var pendingDirectory: Preference? = null

        /**
         * Looks up a preference by the key string behind a resource id; null if the screen has
         * none.
         */
        private fun find(keyRes: Int): Preference? = findPreference(getString(keyRes))

        /** Applies the switch through its [listener], then has the download manager take it up. */
        inner class ConfigRunner {
            var listener: DownloaderStateListener? = null

            fun start(request: ConfigRequest) {
                // The listener is told about this start only. Clearing it means a later start
                // without a new listener notifies nobody.
                listener?.onStarted()
                listener = null
                // The download manager may be null here when the DI chain cannot supply one.
                request.execute(requireContext(), downloadManager)
            }
        }
    }
}
