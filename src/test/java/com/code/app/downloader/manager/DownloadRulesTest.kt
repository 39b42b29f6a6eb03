/*
 * Tests the static rules of DownloadManager2 directly. resolveFileName picks a file name from the
 * response headers or the URL. isHlsUrl decides whether a link is a stream from its URL, its
 * target path or its content type. The last test goes through a live manager on a
 * DownloadTestServer and checks that a blank URL and the rename of a running download both come
 * back as errors.
 */
package com.code.app.downloader.manager

import com.code.app.downloader.DownloadTestServer
import com.code.app.downloader.model.DownloadData
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadUpdate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules downloads rest on: file names, HLS detection, and the error paths of adding and renaming. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    private val web = DownloadTestServer()

    @After
    fun tearDown() = web.close()

    @Test
    fun fileNameComesFromTheHeaderElseTheUrlWithAnExtensionFromTheType() {
        val name = { url: String, headers: Map<String, List<String>> -> DownloadManager2.resolveFileName(url, headers) }
        // The quoted filename in Content-Disposition wins, and its space is kept.
        assertEquals("a b.mp4", name("http://h/x", mapOf("content-disposition" to listOf("inline; filename=\"a b.mp4\""))))
        // Without a header name, the last path segment is used with the query dropped. The
        // extension comes from the type with its parameters cut off: clip plus .mp4 gives
        // clip.mp4.
        assertEquals("clip.mp4", name("http://h/v/clip?sig=1", mapOf("Content-Type" to listOf("video/mp4; codecs=avc1"))))
        // A URL ending in a slash has no last segment, so the name falls back to downloadfile,
        // with .html taken from text/html.
        assertEquals("downloadfile.html", name("http://h/dir/", mapOf("Content-Type" to listOf("text/html"))))
    }

    @Test
    fun streamsAreKnownByExtensionOrType() {
        assertTrue(DownloadManager2.isHlsUrl("http://h/live/index.m3u8?token=1", "", ""))
        assertTrue(DownloadManager2.isHlsUrl("http://h/play", "", "application/x-mpegURL"))
        // The content type is matched whatever its letter case.
        assertTrue(DownloadManager2.isHlsUrl("http://h/play", "", "Application/VND.Apple.MpegURL"))
        // A link without an extension takes the one of the file it is saved to.
        assertTrue(DownloadManager2.isHlsUrl("http://h/play", "/d/play.m3u8", ""))
        assertFalse(DownloadManager2.isHlsUrl("http://h/v.mp4", "", "video/mp4"))
    }

    @Test
    fun anEmptyLinkOrAFailedRenameIsReportedAsAnError() {
        val errors = ArrayList<DownloadUpdate>()
        // Only ERROR updates are gathered. The list is locked both when adding and when polled
        // below.
        web.manager.updates.filter { it.status == DownloadStatus.ERROR }.subscribe { synchronized(errors) { errors.add(it) } }
        // The blank URL still has a target path, so the error has to come from the URL alone.
        web.manager.enqueueDownload(DownloadData().apply { url = ""; filePath = "/x/a.mp4" })
        web.until("invalid url reported") { synchronized(errors) { errors.any { it.errorMessage == "Invalid url" } } }

        // A download still running cannot be renamed: the caller gets the error and the file keeps its name.
        web.slow = true
        val target = web.enqueue("/file/r.bin", "r.bin")
        val row = web.await(DownloadStatus.DOWNLOADING, find = web.row("/file/r.bin"))
        var error: Any? = null
        web.manager.renameDownload(row.id, target.path + ".new", callbacks.CallbackAdapter({ _: Any?, e: Any? -> error = e }, 0))
        // Waits for the callback's second argument, the error, to be set.
        web.until("rename refused") { error != null }
        assertEquals(target.path, row.filePath)
    }
}
