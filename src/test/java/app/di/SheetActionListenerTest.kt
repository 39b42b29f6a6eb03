/*
 * Checks the app's site registry under Robolectric against a local MockWebServer that plays
 * Instagram's API. Routing is checked without I/O through downloaderFor. Post lookups go through
 * the lookup helper, which subscribes to the registry's result and turns either a value or an
 * error into a plain result to assert on. Each test gets its own server, which is started before
 * the registry is first touched and shut down after.
 */
package app.di

import android.os.Looper
import com.code.domain.app.model.MediaFile
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.Shadows.shadowOf

/** The site registry sends each link to its site's lookup; Instagram posts through its API. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class SheetActionListenerTest {
    /**
     * Being lazy, the component is first built inside a test body, after start() has run; the !!
     * fails the test if the application has no DI component.
     */
    private val registry by lazy { DiComponent.of(RuntimeEnvironment.getApplication())!!.siteRegistry.get() }

    /**
     * JUnit builds a new instance for every test method, so each test has its own server and no
     * queued response carries over.
     */
    private val server = MockWebServer()

    /** Instagram's API base is read when the app starts (lazily here): the setting points it at the local server. */
    @Before
    fun start() {
        server.start()
        System.setProperty("app.instagram.url", server.url("/").toString())
    }

    @After
    fun close() {
        System.clearProperty("app.instagram.url")
        server.shutdown()
    }

    private fun lookup(url: String): Any {
        var result: Any? = null
        // Success and error write to the same slot, so the caller gets either the value or the
        // Throwable and tells them apart by type.
        registry.lookup(url).subscribe({ result = it }, { result = it })
        // The wait is capped at ten seconds; if nothing arrives, the !! below throws rather than
        // the test hanging.
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            // Idling the main looper delivers results posted to the main thread; the short real
            // sleep gives the network call time on its background thread.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return result!!
    }

    @Test
    fun eachLinkGoesToItsSiteAndOtherLinksAreDirect() {
        val sites = registry.downloaders
        // containsAll allows more sites than these five to be registered.
        assertTrue(sites.keys.containsAll(listOf("twitch", "instagram", "pinterest", "twitter", "tiktok")))
        assertSame(sites["pinterest"], registry.downloaderFor("https://pin.it/AbC"))
        assertSame(sites["pinterest"], registry.downloaderFor("https://www.pinterest.com/pin/123/"))
        assertSame(sites["twitch"], registry.downloaderFor("https://clips.twitch.tv/Clip"))
        // The leading space shows that whitespace around the link still routes it to Instagram.
        assertSame(sites["instagram"], registry.downloaderFor(" https://www.instagram.com/reel/XyZ/"))
        assertSame(sites["twitter"], registry.downloaderFor("https://x.com/a/status/1"))
        // A link no site claims, whether a local video URL or text that is no URL at all, falls
        // back to a direct DownloadItem.
        val direct = registry.downloaderFor("http://127.0.0.1:${server.port}/v.mp4")
        assertTrue(direct is DownloadItem)
        assertTrue(registry.downloaderFor("not a link") is DownloadItem)
    }

    @Test
    fun instagramPostIsReadFromTheApiWithItsCarousel() {
        // A post with a two-child carousel: one video child lasting 3.5 seconds, then one image
        // child.
        server.enqueue(MockResponse().setBody(
            """{"graphql":{"shortcode_media":{"id":"1","shortcode":"ABC","is_video":false,"display_url":"https://cdn/x.jpg",
            "dimensions":{"width":1080,"height":1350},"owner":{"username":"bob"},"edge_sidecar_to_children":{"edges":[
            {"node":{"id":"2","shortcode":"c1","is_video":true,"video_url":"https://cdn/v.mp4","display_url":"https://cdn/v.jpg","video_duration":3.5}},
            {"node":{"id":"3","shortcode":"c2","is_video":false,"display_url":"https://cdn/p.jpg"}}]}}}}"""
        ))
        val media = lookup("https://www.instagram.com/p/ABC/?igsh=1") as MediaFile
        val request = server.takeRequest()
        // The link's ?igsh=1 query is dropped, and the request asks for /p/<shortcode>/ with
        // ?__a=1 instead.
        assertEquals("/p/ABC/?__a=1", request.path)
        val children = media.children!!
        assertEquals(listOf("https://cdn/v.mp4", "https://cdn/p.jpg"), children.map { it.url })
        // A child's name is the owner's username, an underscore and the child's shortcode, with
        // .mp4 for a video and .jpg otherwise.
        assertEquals(listOf("bob_c1.mp4", "bob_c2.jpg"), children.map { it.name })
        // A video_duration of 3.5 seconds becomes 3500 milliseconds.
        assertEquals(3500L, children[0].duration)
        assertTrue(children[0].isVideo)
    }

    @Test
    fun instagramErrorsReachTheLookup() {
        // A profile link has no post shortcode and fails before any request, so no response is
        // queued for it.
        assertTrue(lookup("https://www.instagram.com/bob/") is IllegalArgumentException)
        server.enqueue(MockResponse().setResponseCode(404))
        // A 404 from the API reaches the caller as Retrofit's HttpException.
        assertTrue(lookup("https://www.instagram.com/p/GONE/") is retrofit2.HttpException)
    }
}
