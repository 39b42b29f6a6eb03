/*
 * Writes the download settings as JSON on AsyncTask's background thread, asks the manager to
 * reload them, and hands the config to the listener on the main thread. Only the first parameter
 * is used. With no parameter nothing is written and the listener is not called.
 */
package com.code.app.downloader.manager

import android.content.Context
import android.os.AsyncTask
import com.code.app.downloader.model.DownloadConfig
import com.google.gson.Gson
import listeners.ConfigAppliedListener
import java.io.File

/**
 * Saves the download settings to download_config.json, then lets [manager] apply them (limit,
 * notifications) and tells [listener].
 */
@Suppress("DEPRECATION")
class ConfigApplyTask(
    context: Context,
    private val manager: DownloadManager2?,
    private val listener: ConfigAppliedListener?
) : AsyncTask<DownloadConfig, Unit, DownloadConfig?>() {
    /**
     * The path is fixed at construction, under the application's files directory.
     */
    private val file = File(context.applicationContext.filesDir, DownloadConfig.FILE_NAME)

    @Deprecated("AsyncTask")
    override fun doInBackground(vararg params: DownloadConfig): DownloadConfig? {
        val config = params.firstOrNull() ?: return null
        file.writeText(Gson().toJson(config))
        // This runs only after the file has been written.
        manager?.reloadConfig()
        return config
    }

    @Deprecated("AsyncTask")
    override fun onPostExecute(result: DownloadConfig?) {
        if (result != null) listener?.onConfigApplied(result)
    }
}
