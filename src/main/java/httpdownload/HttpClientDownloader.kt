/*
 * Builds OkHttp GET calls with the caller's headers and an optional Range header, and probes a url
 * for its status and headers. It also paces reads when speedLimit is on. readUntil is one deadline
 * shared by every caller of throttle, so all downloads together stay under SPEED_LIMIT.
 */
package httpdownload

import downloadmode.DownloaderMode
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/** Server answer to a url probe: status, content length and the response headers. */
class UrlInfo(
    val url: String,
    val code: Int,
    val contentLength: Long,
    val headers: Map<String, List<String>>
)

/** Plain-file http access of the engine over OkHttp. */
class HttpClientDownloader(val client: OkHttpClient, @Volatile var mode: DownloaderMode) {
    /** "Limit download speed": the engine's downloads together read at most [SPEED_LIMIT] bytes a second. */
    @Volatile var speedLimit = false

    /** The time by which the bytes read so far fit the limit. */
    private var readUntil = 0L

    /** Waits after [bytes] were read until they fit the speed limit (when it is on). */
    fun throttle(bytes: Int) {
        if (!speedLimit) return
        // The deadline is moved forward under the lock, so concurrent readers queue their bytes
        // one after another. The sleep happens outside the lock, so other threads can book their
        // bytes meanwhile.
        val wait = synchronized(this) {
            val now = System.currentTimeMillis()
            // maxOf drops idle time, so a pause builds no credit. With the limit 524288 B/s and an
            // idle reader, 65536 bytes push readUntil to now + 125 ms, so the wait is 125 ms. The
            // 1000L keeps the product in Long.
            readUntil = maxOf(readUntil, now) + bytes * 1000L / SPEED_LIMIT
            readUntil - now
        }
        if (wait > 0L) Thread.sleep(wait)
    }

    /** Builds the GET call for [url]; with [from] > 0 only the bytes from there on are asked for. */
    fun newCall(url: String, headers: Map<String, String>, from: Long): Call =
        call(url, headers, if (from > 0L) "bytes=$from-" else null)

    /** Builds the GET call for bytes [start] to [end] (both included) of [url]. */
    fun rangeCall(url: String, headers: Map<String, String>, start: Long, end: Long): Call =
        call(url, headers, "bytes=$start-$end")

    /**
     * header() replaces any earlier value of the same name. A Range header among the caller's
     * headers is therefore overwritten whenever range is given.
     */
    private fun call(url: String, headers: Map<String, String>, range: String?): Call {
        val builder = Request.Builder().url(url)
        for ((key, value) in headers) builder.header(key, value)
        // A null range asks for the whole body.
        if (range != null) builder.header("Range", range)
        return client.newCall(builder.get().build())
    }

    /** Asks the server for [url] and returns its status and headers without reading the body. */
    @Throws(IOException::class)
    fun getServerResponse(url: String, headers: Map<String, String>?): UrlInfo {
        // from 0 sends no Range header. execute runs on the calling thread and throws IOException
        // when the network fails.
        val response: Response = newCall(url, headers ?: emptyMap(), 0L).execute()
        // use closes the response and its body, even on throw, so no connection is left open.
        response.use {
            // Any status outside 2xx throws, e.g. "HTTP 404 for <url>".
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} for $url")
            // The url comes from the response's request, so it is the final url after any
            // redirects OkHttp followed. The length is -1 when unknown.
            return UrlInfo(
                it.request.url.toString(),
                it.code,
                it.body?.contentLength() ?: -1L,
                it.headers.toMultimap()
            )
        }
    }

    /**
     * That is 524288 bytes a second.
     */
    companion object {
        /** Bytes a second while the speed limit is on. */
        const val SPEED_LIMIT = 512L * 1024
    }
}
