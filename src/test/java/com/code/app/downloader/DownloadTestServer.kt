/*
 * Serves HTTP for the download tests and wraps the waiting they need. dispatch runs on
 * MockWebServer's threads, while tests read requested and flip slow, missingFound and holdFrom
 * from the test thread; hence the volatile flags and the copy-on-write list. Building an instance
 * starts both the server and the startup provider, so each test gets a WorkManager bound to its
 * own application. enqueue feeds the app's own manager, and await, until and row poll that manager
 * while pumping the main looper. close must run after each test.
 */
package com.code.app.downloader

import android.os.Looper
import com.code.app.MainApplication
import com.code.app.downloader.manager.DownloadManager2
import com.code.app.downloader.model.DownloadData
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadUpdate
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A server on 127.0.0.1 for the download tests: /file/NAME serves [body] (as a video, a .jpg as an image; ranges honoured, slow
 * while [slow]), /named answers with a Content-Disposition name, /missing answers 404 until
 * [missingFound], /hls/index… serves a 5-segment stream typed as a playlist (with "?gap" its last
 * segment is /missing); [requested] lists the paths asked for (with any Range). Also the app's own
 * manager and waiting helpers. It creates the manifest's app-startup provider as a device does
 * (WorkManager for the download worker), see [startProvider].
 */
class DownloadTestServer : Dispatcher() {
    /**
     * Each byte is computed from its index, so any range the server sends can be checked against
     * this same array.
     */
    val body = ByteArray(300_000) { (it % 251).toByte() }
    /**
     * Five segments of different lengths (20000 to 20004 bytes) and contents, so a missing,
     * repeated or misordered segment changes the joined file.
     */
    val segments = List(5) { i -> ByteArray(20_000 + i) { (i + it).toByte() } }

    @Volatile var slow = false
    @Volatile var missingFound = false
    /** Stream segments from this index on are held back until it is raised (a later batch waits). */
    @Volatile var holdFrom = Int.MAX_VALUE
    val requested: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()
    /**
     * The dispatcher is set before start, so every request goes through dispatch; startProvider
     * runs as part of building the instance.
     */
    val server = MockWebServer().also { it.dispatcher = this; it.start(); startProvider() }

    /** The app's download manager, as MainApplication got it from its DI component. */
    val manager: DownloadManager2
        get() = (RuntimeEnvironment.getApplication() as MainApplication).downloader as DownloadManager2
    /**
     * The download folder as StoragePaths resolves it; enqueue writes there, and tests look there
     * for written files.
     */
    val dir: File get() = storage.StoragePaths.defaultDownloadDir()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path ?: ""
        // An entry is the path plus, when present, a space and the Range header, e.g. "/file/p.bin
        // bytes=0-74999".
        requested.add(path + (request.getHeader("Range")?.let { " $it" } ?: ""))
        return when {
            // /missing serves the body only once missingFound is set; until then it falls through
            // to the 404 branch.
            path.startsWith("/file/") || path == "/named" || (path == "/missing" && missingFound) -> {
                // "bytes=75000-149999" gives from = 75000 and to = 150000, since the range end is
                // inclusive, hence the +1; an open range such as "bytes=100-" runs to the end of
                // body.
                val range = request.getHeader("Range")?.removePrefix("bytes=")?.split("-")
                val from = range?.get(0)?.toInt() ?: 0
                val to = range?.get(1)?.toIntOrNull()?.plus(1) ?: body.size
                // 206 for any ranged request, 200 for the whole body.
                val response = MockResponse().setResponseCode(if (range != null) 206 else 200)
                    .setHeader("Content-Type", if (path.endsWith(".jpg")) "image/jpeg" else "video/mp4").setHeader("Accept-Ranges", "bytes")
                    .setBody(Buffer().write(body, from, to - from))
                if (path == "/named") response.setHeader("Content-Disposition", "attachment; filename=\"Night Walk.mp4\"")
                // Throttled at 20000 bytes per 100 ms, the 300000-byte body takes about 1.5 s.
                if (slow) response.throttleBody(20_000, 100, TimeUnit.MILLISECONDS) else response
            }
            // Every segment lasts 2 s; with ?gap the fifth entry points to /missing, which answers
            // 404 until missingFound is set.
            path.startsWith("/hls/index") -> MockResponse().setHeader("Content-Type", "application/vnd.apple.mpegurl").setBody(
                "#EXTM3U\n#EXT-X-TARGETDURATION:2\n" + segments.indices.joinToString("") {
                    "#EXTINF:2.0,\n" + (if (it == 4 && path.endsWith("?gap")) "/missing" else "seg$it.ts") + "\n"
                } + "#EXT-X-ENDLIST\n"
            )
            path.startsWith("/hls/seg") -> {
                // Reads the single character after "/hls/seg", so only indices 0 to 9 parse;
                // "/hls/seg3.ts" gives 3.
                val index = path.substring(8, 9).toInt()
                // Blocks this server thread until a test raises holdFrom above the index.
                while (index >= holdFrom) Thread.sleep(20)
                val response = MockResponse().setBody(Buffer().write(segments[index]))
                if (slow) response.throttleBody(5_000, 200, TimeUnit.MILLISECONDS) else response
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** Queues [path] of this server into [fileName] of the download folder, as the download sheet does. */
    fun enqueue(path: String, fileName: String, mime: String? = null): File {
        // The target file is returned at once, before the download runs, for the test to check
        // after completion.
        val target = File(dir, fileName)
        manager.enqueueDownload(DownloadData().apply {
            url = server.url(path).toString(); folderPath = dir.path; filePath = target.path; this.fileName = fileName; mimeType = mime
        })
        return target
    }

    /** The manager's row for [url] once it reaches [status] (the main looper runs meanwhile). */
    fun await(status: DownloadStatus, seconds: Int = 30, find: () -> DownloadUpdate?): DownloadUpdate {
        // seconds is widened to Long before multiplying, so a large timeout cannot overflow Int.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Polled after each 50 ms looper step; a row in any other status keeps the loop going.
            find()?.takeIf { it.status == status }?.let { return it }
            Thread.sleep(30)
        }
        // On timeout the message names the last status and error seen, or null if there is no row.
        throw AssertionError("no $status: ${find()?.let { "${it.status} ${it.error}" }}")
    }

    /** Waits (running the main looper) until [check] holds. */
    fun until(what: String, check: () -> Boolean) {
        // Fixed 15-second limit; the check runs before any pumping, so a condition that already
        // holds returns at once.
        val end = System.currentTimeMillis() + 15_000L
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError(what)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(30)
        }
    }

    /**
     * Matches by URL suffix, so "/hls/index" does not match a URL ending in ".m3u8"; the lambda
     * reads the queue afresh on every call.
     */
    fun row(path: String): () -> DownloadUpdate? = { manager.downloadQueue.firstOrNull { it.url.endsWith(path) } }

    /** Also ends Glide's loads (the completed notification's thumbnail), whose results would reach the next test. */
    fun close() {
        server.shutdown()
        com.bumptech.glide.Glide.tearDown()
    }

    /**
     * Creates the manifest's androidx-startup provider, which a device creates at the app's start
     * and Robolectric does not. The host keeps static state between tests: the initializers of an
     * earlier test (bound to its application) are dropped first.
     */
    private fun startProvider() {
        for ((type, field) in listOf(androidx.startup.AppInitializer::class.java to "sInstance",
            androidx.work.impl.WorkManagerImpl::class.java to "sDefaultInstance",
            androidx.work.impl.WorkManagerImpl::class.java to "sDelegatedInstance")) {
            // Each static field is cleared by reflection; for a static field, set ignores its
            // first argument, so null is passed there.
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.code.app.androidx-startup")
    }
}
