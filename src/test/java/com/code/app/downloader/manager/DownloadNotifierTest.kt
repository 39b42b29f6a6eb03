/*
 * Checks the notifications DownloadManager2 posts while downloads run, fail and finish, and what
 * their buttons and taps do. Each test runs downloads on a DownloadTestServer and waits for a
 * status. It then reads the posted notification from the shadow NotificationManager by id and
 * channel, and sends its PendingIntents directly, so the app's receiver and screen handle them
 * like real taps. The summary carries pause-all and resume-all buttons and a failure carries one
 * retry button. A completion opens the downloads list or the finished video.
 */
package com.code.app.downloader.manager

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.code.app.view.download.DownloadListFragment
import com.code.app.view.main.MainActivity
import java.time.Duration
import org.robolectric.Robolectric
import com.code.app.R
import com.code.app.downloader.DownloadTestServer
import com.code.app.downloader.model.DownloadStatus
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The download notifications, their buttons and taps, through the app's manager, receiver and screen. */
@RunWith(RobolectricTestRunner::class)
class DownloadNotifierTest {
    private val web = DownloadTestServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read takes the shadow of the NotificationManager as it is at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = web.close()

    /**
     * Polls until the id is posted on the given channel: one download keeps its id while its
     * notification moves from download_fail to download_complete.
     */
    private fun notification(id: Int, channel: String): Notification {
        web.until("notification $id in $channel") { notifications.getNotification(id)?.channelId == channel }
        return notifications.getNotification(id)
    }

    @Test
    fun summaryShowsProgressAndItsButtonsPauseAndResumeAll() {
        web.slow = true
        val target = web.enqueue("/file/s.bin", "s.bin")
        val row = web.row("/file/s.bin")
        web.await(DownloadStatus.DOWNLOADING, find = row)
        // The summary has its own fixed id, apart from the per-download ids used below.
        val summary = notification(3495, "download_summary")
        assertEquals(listOf(app.getString(R.string.title_download_pause_all), app.getString(R.string.title_download_resume_all)),
            summary.actions.map { it.title.toString() })
        assertEquals("action_download_list", shadowOf(summary.contentIntent).savedIntent.action)

        // actions[0] is pause all and actions[1] is resume all, in the order asserted above.
        summary.actions[0].actionIntent.send()
        web.await(DownloadStatus.PAUSED, find = row)
        web.slow = false
        summary.actions[1].actionIntent.send()
        web.await(DownloadStatus.COMPLETED, find = row)
        assertEquals(web.body.size.toLong(), target.length())
    }

    @Test
    fun failedDownloadOrStreamNotifiesAndItsRetryButtonCompletesIt() {
        web.enqueue("/missing", "m.mp4")
        // A stream fails the same way when its last segment is still missing after the retries,
        // here while the segment before it is still coming in.
        web.slow = true
        web.enqueue("/hls/index.m3u8?gap", "g.m3u8")
        val rows = listOf(web.row("/missing"), web.row("?gap"))
        // Both rows must reach ERROR before any retry is sent.
        val failed = rows.map { web.await(DownloadStatus.ERROR, find = it) }
        val notices = failed.map { notification(it.id, "download_fail") }
        for (notice in notices) assertEquals(app.getString(R.string.title_download_retry), notice.actions.single().title.toString())

        // From here the server serves what was missing, so each retry can complete.
        web.missingFound = true
        web.slow = false
        for (notice in notices) notice.actions.single().actionIntent.send()
        for ((row, item) in rows.zip(failed)) {
            web.await(DownloadStatus.COMPLETED, find = row)
            // The tap of the completion notice must carry action_download_completed and the
            // download's itemId under data_item_id.
            val tap = shadowOf(notification(item.id, "download_complete").contentIntent).savedIntent
            assertEquals("action_download_completed", tap.action)
            assertEquals(item.itemId, tap.getStringExtra("data_item_id"))
        }
        // The stream went on from its last saved segment: the found one takes the missing one's place.
        val segments = web.segments
        // reduce joins the byte arrays in order, so with segments s0 to s3 the expected file is
        // s0+s1+s2+s3 followed by the body.
        assertArrayEquals(segments.take(4).reduce { a, b -> a + b } + web.body, java.io.File(rows[1]()!!.filePath).readBytes())
    }

    @Test
    fun tappingTheCompletedNotificationOpensTheFinishedVideo() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Two seconds of main-looper time let the activity attach its fragments before the list is
        // looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val list = screen.get().supportFragmentManager.fragments.first { it is DownloadListFragment } as DownloadListFragment
        web.enqueue("/file/t.mp4", "t.mp4")
        val done = web.await(DownloadStatus.COMPLETED, find = web.row("/file/t.mp4"))
        // The list must show the one finished row before the tap, so the viewer has something to
        // open.
        web.until("listed") { list.downloadAdapter?.itemCount == 1 }

        // The tap's intent reaches the running activity through newIntent rather than a new
        // activity.
        screen.newIntent(shadowOf(notification(done.id, "download_complete").contentIntent).savedIntent)
        web.until("viewer shown") { list.imageViewer?.isShowing() == true }
    }
}
