/*
 * Runs HLS downloads against DownloadTestServer's playlist and checks the joined file byte for
 * byte. The first test holds segments from index 3 on, so only the first batch can finish and be
 * stored in HlsDownloadQueue's store. It then pauses the download, closes the engine and releases
 * the queue, after which a new DownloadManager2 restores the paused download from the tables. The
 * second test checks which .mp4 name a stream gets when the name it was queued under is taken or
 * does not end in .m3u8.
 */
package com.code.app.downloader.hls

import com.code.app.downloader.DownloadTestServer
import com.code.app.downloader.manager.DownloadManager2
import com.code.app.downloader.model.DownloadStatus
import java.io.File
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * An HLS stream is joined into one video file, resumes from the `hlsdownload` table, is renamed and
 * deleted; a playlist is known by its type, and a second stream of the same name gets a free one.
 */
@RunWith(RobolectricTestRunner::class)
class HlsDownloadTest {
    /**
     * Each test gets a new server, startup provider and WorkManager; tearDown shuts them down.
     */
    private val web = DownloadTestServer()

    @After
    fun tearDown() = web.close()

    @Test
    fun pausedStreamResumesAfterRestartFromItsLastSegment() {
        // Segments 3 and 4 block on the server, so the first batch, segments 0 to 2, completes on
        // its own.
        web.holdFrom = 3
        web.enqueue("/hls/index.m3u8", "v.m3u8")
        val row = web.row("/hls/index.m3u8")
        // The id is taken once the row is downloading; it is the key into the HLS store.
        val id = web.await(DownloadStatus.DOWNLOADING, find = row).id
        // The first batch of three segments is written and its resume point saved, then the user pauses.
        web.until("first batch saved") { HlsDownloadQueue.instance.store.get(id)?.downloadedSegments == 2 }
        // The pause comes while segments 3 and 4 are still held back.
        web.manager.pauseDownload(id)
        web.await(DownloadStatus.PAUSED, find = row)
        assertEquals("PAUSED", HlsDownloadQueue.instance.store.get(id)!!.status)
        // Lets the held server threads return before the restart.
        web.holdFrom = Int.MAX_VALUE

        // A restart: this run's engine and queue go; a new manager restores the download from the tables.
        web.manager.getFetch().close()
        HlsDownloadQueue.release()
        // The new manager is given only a context and a fresh OkHttpClient; start then loads the
        // saved downloads.
        val restarted = DownloadManager2().apply { context = RuntimeEnvironment.getApplication(); okHttpClient = OkHttpClient() }
        restarted.start()
        // The restored download comes back paused; it does not restart on its own.
        web.await(DownloadStatus.PAUSED) { restarted.findUpdate(id) }
        restarted.resumeDownload(id)
        val done = web.await(DownloadStatus.COMPLETED) { restarted.findUpdate(id) }

        // The v.m3u8 name is saved as v.mp4 once the stream is joined.
        val video = File(web.dir, "v.mp4")
        assertEquals(video.path, done.filePath)
        // The file equals the five segments joined in order.
        assertTrue(video.readBytes().contentEquals(web.segments.reduce { a, b -> a + b }))
        // Segments 0 to 2 were each fetched once, so the resumed run started after the saved
        // batch.
        for (i in 0..2) assertEquals("seg$i", 1, web.requested.count { it == "/hls/seg$i.ts" })
        assertEquals("COMPLETED", HlsDownloadQueue.instance.store.get(id)!!.status)

        // The finished stream is renamed, then deleted with its row.
        val renamed = File(web.dir, "w.mp4")
        // The callback ignores both of its arguments; the rename is checked by polling instead.
        restarted.renameDownload(id, renamed.path, callbacks.CallbackAdapter({ _: Any?, _: Any? -> }, 0))
        web.until("renamed") { restarted.findUpdate(id)?.filePath == renamed.path && renamed.exists() && !video.exists() }
        restarted.deleteDownload(id)
        // Delete removes the row and the file here, and the store entry as checked below.
        web.until("deleted") { restarted.findUpdate(id) == null && !renamed.exists() }
        assertEquals(null, HlsDownloadQueue.instance.store.get(id))
    }

    @Test
    fun playlistKnownByItsTypeIsAStreamAndTakesTheNextFreeName() {
        // index.m3u8 ends up as index.mp4, which the next download then finds taken.
        web.enqueue("/hls/index.m3u8", "index.m3u8")
        web.await(DownloadStatus.COMPLETED, find = web.row("/hls/index.m3u8"))
        // The same stream behind a link without ".m3u8": the server's type makes it a stream, and index.mp4 is taken.
        web.enqueue("/hls/index", "index")
        val second = web.await(DownloadStatus.COMPLETED, find = web.row("/hls/index"))
        // index.mp4 already exists, so the second stream gets the first free name, index(1).mp4.
        assertEquals(File(web.dir, "index(1).mp4").path, second.filePath)
        val video = web.segments.reduce { a, b -> a + b }
        assertTrue(File(web.dir, "index.mp4").readBytes().contentEquals(video))
        assertTrue(File(second.filePath).readBytes().contentEquals(video))
        // The lookup names such a link by its last segment ("cam.bin"): the joined stream is still a video.
        web.enqueue("/hls/index?cam", "cam.bin", "application/vnd.apple.mpegurl")
        assertEquals(File(web.dir, "cam.mp4").path, web.await(DownloadStatus.COMPLETED, find = web.row("/hls/index?cam")).filePath)
    }
}
