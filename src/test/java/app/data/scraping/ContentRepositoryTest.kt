/*
 * Robolectric tests of the web-page scraping path around ContentRepository, served by
 * MockWebServer. They cover the parser's JSON report becoming absolute URLs and media, a site
 * selector's post id rules, and which failures end a lookup. They also cover the fallback download
 * following redirects, and which WebView page events reach the scrape callback for each set of
 * selector flags.
 */
package app.data.scraping

import app.data.mapper.ContentMapper
import app.data.mapper.WebViewResultMapper
import app.instagram.GenericRepository
import app.premium.SelectorConfig
import android.webkit.WebView
import app.thread.PostExecutionThread
import com.code.app.view.main.report.ErrorReporter
import com.code.data.scrapper.ContentParser
import com.code.data.scrapper.webview.WebViewScrapper
import com.code.data.utils.DataUtils
import com.code.domain.app.model.ContentSelector
import com.google.gson.Gson
import fetch.ServiceException
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import parse.ParserException

/**
 * Web-page sites: what runs around the WebView scrape (which runs no script here): the page
 * events of the site config, the parser's report read into media, the post id and redirect rules,
 * the site config lookup.
 */
@RunWith(RobolectricTestRunner::class)
class ContentRepositoryTest {
    /**
     * The server is started at construction, so its port is known when the fields build their
     * URLs; close shuts it down after each test.
     */
    private val server = MockWebServer().also { it.start() }
    private val app = RuntimeEnvironment.getApplication()
    private val gson = Gson()
    /**
     * The trampoline scheduler runs whatever is scheduled on it at once, on the current thread.
     */
    private val repository = ContentRepository(
        app, gson, OkHttpClient(), ContentMapper(gson), WebViewResultMapper(),
        Schedulers.trampoline(), PostExecutionThread(), DataUtils, ErrorReporter(),
    )
    /**
     * Read from the loaded config on each access, so the tests use the selector shipped for that
     * site, including its post id pattern.
     */
    private val pinterest: ContentSelector get() = SelectorConfig.config.selectors.first { it.name == "pinterest" }

    @After
    fun close() = server.shutdown()

    @Test
    fun parserReportBecomesMediaWithVariantsAndChildren() {
        // The report's HLS entry is fetched from this server as a master playlist with one 640x360
        // variant.
        server.enqueue(MockResponse().setBody("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=640x360\nlow.m3u8\n"))
        // urlConverter replaces substrings in found URLs, here turning the _small image into the
        // _large one.
        val parser = ContentParser().apply { urlConverter = mapOf("_small" to "_large") }
        val report = """[{"url":"img/p_small.jpg","title":"pic","thumb":"t.jpg"},
            {"url":"/hls/v.m3u8","video":true,"title":"clip.m3u8"}]"""
        // Relative URLs resolve against the page address: img/... joins the /pin/1/ folder, and
        // /hls/... joins the host.
        val results = ParsedContentFunction(repository, parser).apply(report to "http://127.0.0.1:${server.port}/pin/1/")
        assertEquals("http://127.0.0.1:${server.port}/pin/1/img/p_large.jpg", results[0].url)
        assertEquals("http://127.0.0.1:${server.port}/hls/v.m3u8", results[1].url)

        // Mapping groups the results as children of one media. The video entry reads its playlist,
        // becomes a master file, and its .m3u8 title turns into clip.mp4.
        val media = repository.webViewResultMapper.map(app, results)
        val (image, video) = media.children!!
        assertEquals("pic", image.name)
        assertTrue(!image.isVideo)
        assertTrue(video.isMasterFile)
        assertEquals("clip.mp4", video.name)
        // The variant's relative low.m3u8 resolves against the playlist's /hls/ folder.
        assertEquals("http://127.0.0.1:${server.port}/hls/low.m3u8", video.children!!.single().url)

        // A single JSON object is accepted as a one-item report, while HTML or a bare number fails
        // with ParserException.
        val single = ContentMapper(gson).map("""{"url":"http://h/a.mp4","video":true}""")
        assertEquals("http://h/a.mp4", single.single().url)
        assertTrue(runCatching { ContentMapper(gson).map("<html>") }.exceptionOrNull() is ParserException)
        assertTrue(runCatching { ContentMapper(gson).map("42") }.exceptionOrNull() is ParserException)
    }

    @Test
    fun postIdRules() {
        // Under this selector the id is the trailing number of the pin slug, so a slug without
        // digits, or a path that is not a pin, gives null.
        assertEquals("123", ContentRepository.extractPostId("https://www.pinterest.com/pin/123/", pinterest))
        assertEquals("456", ContentRepository.extractPostId("https://www.pinterest.com/pin/nice-cake--456/", pinterest))
        assertNull(ContentRepository.extractPostId("https://www.pinterest.com/pin/cake/", pinterest))
        assertNull(ContentRepository.extractPostId("https://www.pinterest.com/bob/", pinterest))
        // With patlv2 off, the last path segment is taken as the id as it stands, with the query
        // dropped.
        val plain = ContentSelector().apply { patlv2 = false }
        assertEquals("cake", ContentRepository.extractPostId("https://x/pin/cake?a=1", plain))
    }

    @Test
    fun failedScrapeIsRetriedOnlyOnARedirectTarget() {
        val first = ParserException("nothing found")
        val url = "http://127.0.0.1:${server.port}/pin/cake/"
        // Several pages are queued so any refetch gets an answer; with either flag the handler
        // still ends in the very same exception instance.
        repeat(4) { server.enqueue(MockResponse().setBody("page")) }
        val handler = ContentResultHandler(false, repository, url, pinterest, ContentParser(), 0)
        assertSame(first, errorOf(handler.apply(first)))
        assertSame(first, errorOf(ContentResultHandler(true, repository, url, pinterest, ContentParser(), 0).apply(first)))

        // A GenericRepository for this site name fails its lookup with ServiceException.
        val site = GenericRepository("booyah", repository).fetchMedia("https://booyah.live/x")
        assertTrue(errorOf(site) is ServiceException)

        // A page that cannot be fetched ends the site's lookup with the network error.
        val closed = MockWebServer().apply { start(); shutdown() }
        val page = GenericRepository("pinterest", repository).fetchMedia("http://127.0.0.1:${closed.port}/pin/1/")
        assertTrue(errorOf(page) is java.io.IOException)
    }

    @Test
    fun errorPageIsNoPageAndTheFallbackDownloadKeepsTheRedirectTarget() {
        // A page answered with an error ends the site's lookup with it: neither download takes it for the page.
        val gone = MockWebServer().apply { (dispatcher as okhttp3.mockwebserver.QueueDispatcher).setFailFast(true); start() }
        val lookup = GenericRepository("pinterest", repository).fetchMedia("http://127.0.0.1:${gone.port}/pin/1/")
        assertTrue(errorOf(lookup) is java.io.FileNotFoundException)
        gone.shutdown()

        // When OkHttp fails, the fallback download follows the redirect, and the page keeps its last address.
        server.enqueue(MockResponse().setResponseCode(302).setHeader("Location", "/pin/final/"))
        server.enqueue(MockResponse().setBody("<html><head></head></html>"))
        // An interceptor that always throws forces the scrapper onto its fallback download.
        val failing = OkHttpClient.Builder().addInterceptor { throw java.io.IOException("down") }.build()
        val scrapper = WebViewScrapper()
        val page = scrapper.scrap(app, failing, "http://127.0.0.1:${server.port}/pin/1/", ContentParser(), false).subscribe({}, {})
        // finalUrl is filled asynchronously, so the test polls it for up to ten seconds.
        val end = System.currentTimeMillis() + 10_000
        while (scrapper.finalUrl.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        // The recorded address is the 302 target, not the requested /pin/1/.
        assertEquals("http://127.0.0.1:${server.port}/pin/final/", scrapper.finalUrl)
        page.dispose()
    }

    @Test
    fun pageEventsOfTheSiteConfigRunTheScriptAndEndTheScrape() {
        val url = "http://127.0.0.1:${server.port}/pin/1/"
        // Runs one scrape for a selector given as JSON, calls the WebView client's start,
        // commit-visible and finish callbacks by hand, then waits up to five seconds for count
        // distinct events.
        fun scrape(selector: String, count: Int): Pair<Set<String?>, Boolean> {
            val events = java.util.concurrent.CopyOnWriteArraySet<String?>()
            var finished = false
            val scrapper = WebViewScrapper()
            val parser = GenericRepository.parserOf(gson.fromJson(selector, ContentSelector::class.java))
            // The callback records every event name and latches finished once any call reports
            // done.
            scrapper.scrap(app, url, parser) { _, _, event, done -> finished = finished || done; events += event }
            // The scrapper's private webView field is read by reflection so that its shadow can
            // expose the installed client.
            val web = WebViewScrapper::class.java.getDeclaredField("webView").apply { isAccessible = true }.get(scrapper) as WebView
            val client = shadowOf(web).webViewClient
            client.onPageStarted(web, url, null)
            client.onPageCommitVisible(web, url)
            client.onPageFinished(web, url)
            val end = System.currentTimeMillis() + 5_000
            while (events.size < count && System.currentTimeMillis() < end) Thread.sleep(20)
            return events to finished
        }
        // Without the site's page events only the bare page end arrives, and the scrape never ends.
        assertEquals(setOf("FINISHED_LOAD") to false, scrape("{}", 1))
        // The site's script (none here) runs on the events it names, and the page end then ends the scrape.
        val events = setOf("STARTED", "COMMIT_VISIBLE", "COMMIT_VISIBLE_JNPE", "FINISHED_LOAD")
        // Both page-event flags plus the cv event list add STARTED, COMMIT_VISIBLE and
        // COMMIT_VISIBLE_JNPE, and the finish then reports done.
        assertEquals(events to true, scrape("""{"useWSPageEvent":true,"useWSJNPageEvent":true,"useWSJNPageEvents":"cv"}""", 4))
    }

    /**
     * Blocks until the publisher ends, for at most twenty seconds, and returns its error or null;
     * running out of time comes back as a TimeoutException.
     */
    private fun errorOf(publisher: org.reactivestreams.Publisher<*>): Throwable? {
        var error: Throwable? = null
        io.reactivex.rxjava3.core.Flowable.fromPublisher(publisher).timeout(20, java.util.concurrent.TimeUnit.SECONDS).blockingSubscribe({}, { error = it })
        return error
    }
}
