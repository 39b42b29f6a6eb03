/*
 * Starts a one-off load of the saved download config file for the given download manager.
 */
package app.request

import android.content.Context
import prefs.PreferencesProvider
import com.code.app.downloader.manager.DownloadManager3
import holders.RegexMatch
import java.io.File
import tasks.DownloadConfigLoadTask

/**
 * Asks the download manager to take up the saved download settings: download_config.json is read
 * again and the settings are applied to it (DownloadConfigLoadTask).
 */
class ConfigRequest {
    fun execute(context: Context, manager: DownloadManager3?) {
        // The application context is what the task and its owner get, so neither holds the
        // caller's context.
        val appContext = context.applicationContext
        val preferences = PreferencesProvider.getDefault(appContext)
        val task = DownloadConfigLoadTask()
        task.owner = RegexMatch(appContext.resources, preferences, appContext, manager, 4)
        // The file lives in the app's private files directory; the manager may be null and is
        // passed on as given.
        task.execute(File(appContext.filesDir, "download_config.json"))
    }
}
