/*
 * Checks the background worker's lifetime around a download started from the UI. The link is
 * pasted and confirmed in the Downloads tab. WorkManager's unique work under JobHooks.WORK_NAME is
 * then polled while the transfer runs and after it completes. While it runs, the worker must have
 * started a foreground service with its own notification id and a notification on the
 * download_summary channel.
 */
package com.code.app.downloader.workder

import android.app.Notification
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.jobs.JobHooks
import com.code.app.R
import com.code.app.downloader.DownloadTestServer
import com.code.app.downloader.model.DownloadStatus
import com.code.app.view.download.openDownloadsTab
import com.code.app.view.download.pasteAndDownload
import com.code.app.view.download.tapInSheet
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A download started in the Downloads tab starts the foreground DownloadWorker (JobHooks), which ends when it is done. */
@RunWith(RobolectricTestRunner::class)
class DownloadWorkerTest {
    private val web = DownloadTestServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = web.close()

    @Test
    fun workerRunsInForegroundWhileDownloadsRunAndEndsAfter() {
        // The state of the one work item under the unique name; singleOrNull gives null when there
        // is none or more than one.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(JobHooks.WORK_NAME).get().singleOrNull()?.state }
        pasteAndDownload(web, openDownloadsTab(), web.server.url("/file/w.mp4").toString())
        // Set before the confirm tap, so the download is still running when the worker is checked.
        web.slow = true
        tapInSheet(R.string.label_download)

        val row = web.row("/file/w.mp4")
        web.await(DownloadStatus.DOWNLOADING, find = row)
        web.until("worker running") { work() == WorkInfo.State.RUNNING }
        // The tab starts its own services too: the worker's is the one told which notification to show.
        val foreground = { shadowOf(app).allStartedServices.firstOrNull { it.hasExtra("KEY_NOTIFICATION_ID") } }
        web.until("foreground service started") { foreground() != null }
        val start = foreground()!!
        // getIntExtra yields 0 when the extra is missing, which fails the comparison.
        assertEquals(DownloadWorker.NOTIFICATION_ID, start.getIntExtra("KEY_NOTIFICATION_ID", 0))
        @Suppress("DEPRECATION")
        assertEquals("download_summary", start.getParcelableExtra<Notification>("KEY_NOTIFICATION")!!.channelId)

        web.slow = false
        web.await(DownloadStatus.COMPLETED, find = row)
        // The work must reach SUCCEEDED once the only download has completed.
        web.until("worker done") { work() == WorkInfo.State.SUCCEEDED }
    }
}
