/*
 * Starts the background download worker through WorkManager once a download config has been
 * registered.
 */
package app.jobs

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.code.app.downloader.model.DownloadConfig
import com.code.app.downloader.workder.DownloadWorker
import timber.log.Timber

/**
 * Keeps downloads alive in the background: once registered at app start, a download being queued
 * or started enqueues the [DownloadWorker] (one at a time), which stays in the foreground while
 * downloads run.
 */
object JobHooks {
    const val WORK_NAME = "download_worker"

    /**
     * Volatile so a config registered on one thread is seen by threads that later call
     * downloadsActive.
     */
    @Volatile
    var config: DownloadConfig? = null
        private set

    @JvmStatic
    fun register(config: DownloadConfig) {
        this.config = config
    }

    @JvmStatic
    fun downloadsActive(context: Context) {
        // Before register has run, calls do nothing.
        if (config == null) return
        try {
            // KEEP drops the request while work with this name is still enqueued or running, so
            // repeated calls never stack workers.
            WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
                WORK_NAME, ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(DownloadWorker::class.java)
            )
        } catch (e: IllegalStateException) {
            // WorkManager.getInstance throws IllegalStateException when WorkManager was not
            // initialized; the call is then only logged.
            Timber.w(e, "WorkManager is not available")
        }
    }
}
