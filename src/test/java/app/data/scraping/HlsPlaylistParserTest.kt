/*
 * Tests HLS handling against a MockWebServer. A direct .m3u8 link goes through the app's site
 * registry and must come back as a master MediaFile whose variants carry resolution labels,
 * absolute URLs and bandwidths, which the presenter then offers as quality choices. Other tests
 * call HlsPlaylistParser directly for error statuses, media playlists, non-playlist links, and the
 * attribute, resolution and URL-conversion helpers.
 */
package app.data.scraping

import android.os.Looper
import app.data.manifest.ManifestException
import app.data.manifest.ManifestRestrictedException
import com.code.data.scrapper.ContentParser
import com.code.domain.app.model.MediaFile
import app.di.DiComponent
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A direct .m3u8 link is read as a master playlist whose variants become quality choices. */
@RunWith(RobolectricTestRunner::class)
class HlsPlaylistParserTest {
    private val server = MockWebServer().also { it.start() }
    private val app = RuntimeEnvironment.getApplication()
    private fun link(path: String) = "http://127.0.0.1:${server.port}$path"

    @After
    fun close() = server.shutdown()

    /**
     * Three stream variants with relative, absolute and root-relative URIs; the I-frame line has
     * no URI line after it and is not counted as a variant.
     */
    private val master = """#EXTM3U
#EXT-X-STREAM-INF:BANDWIDTH=2500000,RESOLUTION=1280x720,FRAME-RATE=29.970
hd/index.m3u8
#EXT-X-I-FRAME-STREAM-INF:BANDWIDTH=90000,URI="iframes.m3u8"
#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,FRAME-RATE=30
http://cdn.test/sd/index.m3u8
#EXT-X-STREAM-INF:BANDWIDTH=400000,RESOLUTION=426x240,FRAME-RATE=30
/low/index.m3u8
"""

    @Test
    fun masterPlaylistLinkListsItsVariantsAsQualities() {
        server.enqueue(MockResponse().setBody(master))
        val url = link("/live/show.m3u8")
        var result: Any? = null
        // The result arrives asynchronously, so the loop below idles the main looper until a value
        // or an error is set, or ten seconds pass.
        DiComponent.of(app)!!.siteRegistry.get().lookup(url).subscribe({ result = it }, { result = it })
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        val media = result as MediaFile
        assertTrue(media.isMasterFile)
        assertEquals("show.mp4", media.name)
        val variants = media.children!!
        // Each label is the height plus the rounded frame rate: 1280x720 at 29.970 gives 720p30.
        assertEquals(listOf("720p30", "360p30", "240p30"), variants.map { it.resolution })
        // A relative path goes on the playlist's folder, a root-relative one on the host.
        assertEquals(listOf(link("/live/hd/index.m3u8"), "http://cdn.test/sd/index.m3u8", link("/low/index.m3u8")), variants.map { it.url })
        assertEquals(listOf(2_500_000L, 800_000L, 400_000L), variants.map { it.bandwidth })
        assertEquals(720, variants[0].height)

        // The presenter's file row marks the media as quality-selectable and lists its formats in
        // playlist order.
        val row = DiComponent.of(app)!!.createPresenter().buildFileInfo(media, url)
        assertTrue(row.isQualitySelectable)
        assertEquals(listOf("720p30", "360p30", "240p30"), row.formats!!.map { it.qualityLabel })
    }

    @Test
    fun forbiddenMediaAndPlainLinksResolveAsTheirOwnFile() {
        // A 403 whose body holds manifest_restricted gives ManifestRestrictedException; a 403 with
        // any other body gives the plain ManifestException.
        server.enqueue(MockResponse().setResponseCode(403).setBody("manifest_restricted: geo"))
        assertTrue(HlsPlaylistParser.resolveVideo(app, link("/a.m3u8"), null, ContentParser(), false).error is ManifestRestrictedException)
        server.enqueue(MockResponse().setResponseCode(403).setBody("denied"))
        val denied = HlsPlaylistParser.resolveVideo(app, link("/b.m3u8"), null, ContentParser(), false).error
        assertTrue(denied is ManifestException && denied !is ManifestRestrictedException)

        // A media playlist with segments but no variants resolves to its own URL with no children.
        server.enqueue(MockResponse().setBody("#EXTM3U\n#EXTINF:2.0,\nseg0.ts\n#EXT-X-ENDLIST\n"))
        val media = HlsPlaylistParser.resolveVideo(app, link("/c.m3u8"), null, ContentParser(), false)
        assertNull(media.error)
        assertEquals(link("/c.m3u8"), media.url)
        assertTrue(media.children.isEmpty())

        // A link that is not a playlist takes its title from the last path segment without the
        // query and sends no request, so the server has seen exactly three.
        val mp4 = HlsPlaylistParser.resolveVideo(app, link("/v/clip.mp4?x=1"), null, ContentParser(), false)
        assertEquals("clip.mp4", mp4.title)
        assertEquals(3, server.requestCount)
    }

    @Test
    fun resolutionAndAttributeRules() {
        // The label is the height plus the rounded frame rate; a quoted VIDEO name wins unless it
        // is "chunked", in which case the raw RESOLUTION value is kept.
        assertEquals("1080p60", HlsPlaylistParser.parseResolution("BANDWIDTH=1,RESOLUTION=1920x1080,FRAME-RATE=59.94"))
        assertEquals("chunked-src", HlsPlaylistParser.parseResolution("RESOLUTION=1920x1080,VIDEO=\"chunked-src\""))
        assertEquals("1920x1080", HlsPlaylistParser.parseResolution("RESOLUTION=1920x1080,VIDEO=\"chunked\""))
        // parseAttribute returns a quoted value without its quotes, with any spaces kept.
        assertEquals("a b", HlsPlaylistParser.parseAttribute("NAME=\"a b\",X=1", "NAME"))
        val parser = ContentParser().apply { urlConverter = hashMapOf("/low/" to "/high/") }
        // convertUrl applies the parser's urlConverter replacements to the link.
        assertEquals("http://h/high/v.mp4", HlsPlaylistParser.convertUrl("http://h/low/v.mp4", parser))
    }
}
