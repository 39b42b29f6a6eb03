/*
 * Reloads the stored download config when one of a fixed set of settings changes. The changed key
 * is compared against thirteen string resources. On a match, a ConfigFileTask reads
 * download_config.json from the app's files directory and passes it to a RegexMatch callback built
 * from the current preferences and the fragment's download manager.
 */
package app.settings.listeners

import android.content.SharedPreferences
import tasks.DownloadConfigLoadTask
import app.task.ConfigFileTask
import holders.RegexMatch
import com.code.app.view.more.settings.SettingsActivity.SettingsFragment
import java.io.File

class DownloadConfigListener(
    val fragment: SettingsFragment,
) : SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onSharedPreferenceChanged(
        prefs: SharedPreferences?,
        key: String?,
    ) {
        // A detached fragment has no activity to read resources from, so the change is ignored.
        if (fragment.activity == null) return

        val context = fragment.requireActivity()
        val res = context.resources
        // Any other key, including a null one, returns without reloading.
        val isMatchPre =
            key == res.getString(
                2131952310
            ) || key == res.getString(2131952317) ||
                    key == res.getString(2131952315) || key == res.getString(2131952318) ||
                    key == res.getString(2131952312) || key == res.getString(2131952319) ||
                    key == res.getString(2131952330) || key == res.getString(2131952313) ||
                    key == res.getString(2131952314) || key == res.getString(2131952325) ||
                    key == res.getString(2131952323) || key == res.getString(2131952327) ||
                    key == res.getString(2131952328)
        if (!isMatchPre) {
            return
        }

        // Reload the stored download config with the changed settings
        val actContext = fragment.requireActivity()
        val downloader = fragment.downloadManager
        val preferences = prefs!!
        val applicationContext = actContext.applicationContext
        val file = File(actContext.filesDir, "download_config.json")
        val task = RegexMatch(
            actContext.resources, preferences, applicationContext,
            downloader, 4
        )
        val loader = ConfigFileTask()
        // The callback is set before execute so the loaded file reaches RegexMatch.
        loader.callback = task
        loader.execute(file)

        app.logging.CrashReporter.logDebug()
    }
}
