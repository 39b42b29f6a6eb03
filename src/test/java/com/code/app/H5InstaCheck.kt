package com.code.app

import android.os.Looper
import com.google.android.gms.internal.measurement.q1_2
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class H5InstaCheck {
    @Test
    fun instagramShortCode() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"graphql":{"shortcode_media":{"id":"1","shortcode":"ABC","is_video":false,"display_url":"https://cdn/x.jpg","dimensions":{"width":1080,"height":1350},"owner":{"username":"bob"},"edge_sidecar_to_children":{"edges":[{"node":{"id":"2","shortcode":"c1","is_video":true,"video_url":"https://cdn/v.mp4","display_url":"https://cdn/v.jpg","video_duration":3.5}}]}}}}"""))
        server.start()
        System.setProperty("app.instagram.url", server.url("/").toString())
        val app = RuntimeEnvironment.getApplication()
        val registry = q1_2.h(app)!!.siteRegistry.get()
        var result: Any? = null
        registry.lookup("https://www.instagram.com/p/ABC/").subscribe({ result = it }, { result = it })
        val end = System.currentTimeMillis() + 10000
        while (result == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        println("req=${server.takeRequest().path}")
        val m = result
        if (m is Throwable) { m.printStackTrace(); throw m }
        m as com.code.domain.app.model.MediaFile
        println("insta name=${m.name} url=${m.url} children=${m.children?.map { it.name + " " + it.url + " " + it.duration }}")
        server.shutdown()
    }
}
