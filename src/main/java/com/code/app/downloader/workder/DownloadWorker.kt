/*
 * Runs as a WorkManager coroutine worker that keeps itself in the foreground while downloads are
 * pending, then returns once the download manager's query callback reports true. doWork takes a
 * summary from the shared manager instance and promotes the worker to foreground only when
 * something is queued or running, then blocks in waitForDownloads. getForegroundInfo and doWork
 * both build their notification through createForegroundInfo, so title and progress always come
 * from a DownloadSummary's counts and byte totals.
 */
package com.code.app.downloader.workder

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.code.app.R
import com.code.app.downloader.manager.DownloadManager2
import com.code.app.downloader.manager.DownloadManagerProvider
import com.code.app.downloader.manager.DownloadNotifier
import com.code.app.downloader.model.DownloadConfig
import com.code.app.downloader.model.DownloadSummary
import downloads.getSummary
import java.util.Locale
import kotlin.concurrent.thread
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ads.AppMediator
import app.util.AppUtils

class DownloadWorker(context: Context, parameters: WorkerParameters) : CoroutineWorker(context, parameters) {
    companion object {
        const val NOTIFICATION_ID = 3495
    }

    override suspend fun doWork(): Result {
        AppMediator.logDebug()

        val downloadManager = DownloadManagerProvider.getInstance(applicationContext)

        val summary = downloadManager.getSummary()
        // With nothing queued or running, no foreground notification is posted and the worker goes
        // straight to waiting.
        if (summary.queuedCount != 0 || summary.runningCount != 0) {
            val foregroundInfo = createForegroundInfo(summary)
            setForeground(foregroundInfo)
        }

        // The result is success however individual downloads ended; only the end of the query loop
        // matters.
        waitForDownloads(downloadManager)

        AppMediator.logDebug()
        return Result.success()
    }

    /**
     * Uses a freshly read summary, so the notification reflects the manager's state at the moment
     * WorkManager asks.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        val downloadManager = DownloadManagerProvider.getInstance(applicationContext)
        return createForegroundInfo(downloadManager.getSummary())
    }

    suspend fun createForegroundInfo(summary: DownloadSummary): ForegroundInfo {
        val notifier = DownloadNotifier
        val context = applicationContext
        // The string gets six arguments in this order: total, queued, completed, running, failed,
        // and a byte-progress text that is empty when the total size is zero or unknown.
        val title = context.getString(R.string.download_x_files,
            summary.totalCount,
            summary.queuedCount,
            summary.completedCount,
            summary.runningCount,
            summary.failedCount,
            if (summary.totalBytes <= 0) "" else String.format(Locale.US, "%s / %s",
                AppUtils.formatFileSize(summary.downloadedBytes), AppUtils.formatFileSize(summary.totalBytes)))

        // DownloadConfig is constructed on the IO dispatcher rather than on the caller's thread.
        val downloadConfig = withContext(Dispatchers.IO) { DownloadConfig(applicationContext) }
        // Progress is scaled to 0..1000: 250 of 1000 bytes gives 250; 0 while no total is known.
        val notification = notifier.buildSummaryNotification(
            context, downloadConfig, summary.runningCount > 0, title,
            if (summary.totalBytes > 0) ((summary.downloadedBytes * 1000).toDouble() / summary.totalBytes).toInt() else 0)

        // From API 34 a foreground service type must be declared, so data sync is passed there;
        // older versions pass 0.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification, 0)
        }
    }

    /**
     * Each pass suspends on one queryAllDownloads call and resumes with its Boolean; false starts
     * the next query immediately with no delay, and a callback that never fires leaves the
     * coroutine suspended.
     */
    suspend fun waitForDownloads(downloadManager: DownloadManager2) {
        // Queries again until the callback reports true.
        var finished = false
        while (!finished) {
            finished = suspendCoroutine { continuation ->
                thread {}
                // suspendCoroutine allows one resume per suspension, so a callback invoked twice
                // for the same query would throw.
                val onResult: (Boolean) -> Unit = { done -> continuation.resume(done) }
                downloadManager.queryAllDownloads(false, 1, 1000) { value ->
                    onResult(value)
                }
            }
        }
    }
}
