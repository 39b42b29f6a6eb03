package com.code.app.downloader.workder

import android.app.Notification
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.jobs.JobHooks
import com.code.app.downloader.DownloadTestServer
import com.code.app.downloader.model.DownloadStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 9: a running download starts the foreground DownloadWorker (JobHooks), which ends when all are done. */
@RunWith(RobolectricTestRunner::class)
class DownloadWorkerTest {
    private val web = DownloadTestServer()
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        web.close()
        WorkManagerImpl.setDelegate(null)
    }

    @Test
    fun workerRunsInForegroundWhileDownloadsRunAndEndsAfter() {
        // The host runs no app-startup initializers: WorkManager is set up here as its initializer would.
        val config = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor), true))
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(JobHooks.WORK_NAME).get().singleOrNull()?.state }

        web.slow = true
        web.enqueue("/file/w.bin", "w.bin")
        val row = web.row("/file/w.bin")
        web.await(DownloadStatus.DOWNLOADING, find = row)
        web.until("worker running") { work() == WorkInfo.State.RUNNING }
        web.until("foreground service started") { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        assertEquals(DownloadWorker.NOTIFICATION_ID, start.getIntExtra("KEY_NOTIFICATION_ID", 0))
        @Suppress("DEPRECATION")
        assertEquals("download_summary", start.getParcelableExtra<Notification>("KEY_NOTIFICATION")!!.channelId)

        web.slow = false
        web.await(DownloadStatus.COMPLETED, find = row)
        web.until("worker done") { work() == WorkInfo.State.SUCCEEDED }
    }
}
