/*
 * Drives plain-file downloads end to end through DownloadManager2 against a DownloadTestServer.
 * The server serves the bytes, owns the target folder and supplies the wait helpers await and
 * until. Each test enqueues a path and waits on the manager's updates for a status of the row that
 * web.row finds. It then checks the file on disk and the record the fetch engine keeps in its
 * store. Setting web.slow to true keeps a transfer running long enough to pause, cancel or cut it;
 * setting it back to false lets the rest finish quickly.
 */
package com.code.app.downloader.manager

import com.code.app.downloader.DownloadTestServer
import com.code.app.downloader.model.DownloadStatus
import enums.Status
import java.io.File
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaScannerConnection

/** Plain-file downloads through the app's manager and their controls. */
@RunWith(RobolectricTestRunner::class)
class DownloadManager2Test {
    /**
     * A fresh server for every test instance, closed in tearDown, so tests share no folder, queue
     * or request log.
     */
    private val web = DownloadTestServer()
    /**
     * A getter rather than a stored value, so every read goes through web.manager.
     */
    private val manager get() = web.manager

    @After
    fun tearDown() = web.close()

    @Test
    fun plainDownloadIsNamedFromHeadersReportsProgressCompletesAndIsScanned() {
        val progress = ArrayList<Pair<Long, Long>>()
        // Only updates with a positive speed are recorded, as speed and ETA pairs, so the list
        // shows whether progress was reported while bytes were moving.
        manager.updates.filter { it.speed > 0 }.subscribe { synchronized(progress) { progress.add(it.speed to it.eta) } }
        web.slow = true
        web.enqueue("/named", "named")
        // The /named URL carries no file name, so the name checked below can only come from the
        // server's response headers.
        val done = web.await(DownloadStatus.COMPLETED, find = web.row("/named"))

        val file = File(web.dir, "Night Walk.mp4")
        assertEquals(file.path, done.filePath)
        assertTrue(file.readBytes().contentEquals(web.body))
        assertEquals(web.body.size.toLong(), done.downloadedBytes)
        // The check fails both when nothing was recorded and when any recorded ETA is negative.
        assertTrue("speed and ETA reported: $progress", progress.isNotEmpty() && progress.all { it.second >= 0 })
        // Polled rather than checked once, because the path shows up in the shadow scanner only
        // some time after the COMPLETED update.
        web.until("media scan") { ShadowMediaScannerConnection.getSavedPaths().contains(file.path) }
        // The `requests` table keeps the finished download for the next start.
        assertEquals(Status.COMPLETED, manager.getFetch().store.get(done.id)!!.status)
    }

    @Test
    fun pauseResumeRenameAndDelete() {
        web.slow = true
        val target = web.enqueue("/file/a.bin", "a.bin")
        val row = web.row("/file/a.bin")
        // row is a lookup that runs again on every call, so row() gives the current update for the
        // path rather than a snapshot.
        web.await(DownloadStatus.DOWNLOADING, find = row)
        manager.pauseDownload(row()!!.id)
        web.await(DownloadStatus.PAUSED, find = row)
        val partial = target.length()
        // A paused file must hold some bytes but not all of them, for example 1 up to body.size -
        // 1, so the pause landed mid-transfer.
        assertTrue("partial $partial", partial in 1 until web.body.size)
        web.slow = false
        manager.resumeDownload(row()!!.id)
        val done = web.await(DownloadStatus.COMPLETED, find = row)
        assertTrue(target.readBytes().contentEquals(web.body))

        val renamed = File(web.dir, "b.bin")
        var result: Any? = null
        // CallbackAdapter hands the result to its first lambda argument; the new path is expected
        // there.
        manager.renameDownload(done.id, renamed.path, callbacks.CallbackAdapter({ a: Any?, _: Any? -> result = a }, 0))
        // Waits for a COMPLETED row whose filePath is already the new one, since the old row also
        // reads COMPLETED.
        web.await(DownloadStatus.COMPLETED) { row()?.takeIf { it.filePath == renamed.path } }
        assertTrue(renamed.exists() && !target.exists())
        assertEquals(renamed.path, result)

        manager.deleteDownload(done.id)
        web.await(DownloadStatus.DELETED) { done }
        // After the delete, the list row, the renamed file and the engine's record must all be
        // gone.
        assertNull(row())
        assertFalse(renamed.exists())
        assertNull(manager.getFetch().store.get(done.id))
    }

    @Test
    fun cancelledDownloadIsRetriedThenRemovedFromHistoryKeepingItsFile() {
        web.slow = true
        val target = web.enqueue("/file/c.bin", "c.bin")
        val row = web.row("/file/c.bin")
        val id = web.await(DownloadStatus.DOWNLOADING, find = row).id
        manager.cancelDownload(id)
        web.await(DownloadStatus.CANCELLED, find = row)
        assertEquals(Status.CANCELLED, manager.getFetch().store.get(id)!!.status)

        web.slow = false
        manager.dispatch(action.RetryDownloads(listOf(id)))
        web.await(DownloadStatus.COMPLETED, find = row)
        assertTrue(target.readBytes().contentEquals(web.body))

        manager.clearDownload(id)
        web.until("removed from the list") { row() == null }
        assertNull(manager.getFetch().store.get(id))
        assertTrue(target.exists())
    }

    @Test
    fun downloadCutOffByTheEndOfTheAppResumesAtTheNextStart() {
        web.slow = true
        val target = web.enqueue("/file/d.bin", "d.bin")
        val id = web.await(DownloadStatus.DOWNLOADING, find = web.row("/file/d.bin")).id
        // Waits until the stored record shows written bytes, so there is a partial file to go on
        // from.
        web.until("some bytes saved") { manager.getFetch().store.get(id)!!.writtenBytes > 0 }
        // The process ends: the engine stops mid-download and its row in `requests` still reads DOWNLOADING.
        manager.getFetch().close()
        web.slow = false
        // A second manager on the same context plays the next start; the download can only finish
        // if start() picks up the record left reading DOWNLOADING.
        val restarted = DownloadManager2().apply { context = manager.context; okHttpClient = OkHttpClient() }
        restarted.start()
        web.await(DownloadStatus.COMPLETED) { restarted.findUpdate(id) }
        assertTrue(target.readBytes().contentEquals(web.body))
        // A request for the path with a bytes= range shows the second run asked for part of the
        // file rather than the whole of it.
        assertTrue(web.requested.toString(), web.requested.any { it.startsWith("/file/d.bin bytes=") })
    }
}
