/*
 * Turns a media URL found while scraping into a WebViewResult. A direct mp4 link passes straight
 * through, while an m3u8 link is downloaded and, if it is a master playlist, split into one child
 * result per variant stream. resolveVideo is the entry point: it calls parseHlsPlaylist, which
 * reads each tag line with parseAttribute and parseResolution and makes variant URIs absolute with
 * resolveUrl. The Function and BiFunction values at the end are RxJava callbacks that choose retry
 * delays or map responses and errors to fallback values.
 */
package app.data.scraping

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Size
import android.webkit.URLUtil
import app.ads.AppMediator
import com.code.app.R
import app.data.hls.MediaGroup
import app.data.manifest.ManifestException
import app.data.manifest.ManifestRestrictedException
import app.data.playlist.PlaylistException
import com.code.data.model.twitch.TwitchVideoResponse
import com.code.data.model.webview.WebViewResult
import com.code.data.scrapper.ContentParser
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.BiFunction
import io.reactivex.rxjava3.functions.Function
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.math.ceil

object HlsPlaylistParser {
    /**
     * Applies each regex key of parser.urlConverter in map iteration order, each to the output of
     * the one before, so a later pattern sees earlier replacements.
     */
    fun convertUrl(fromUrl: String, parser: ContentParser): String {
        var url = fromUrl
        parser.urlConverter.forEach {
            url = url.replace(it.key.toRegex(), it.value)
        }
        return Uri.parse(url).toString()
    }

    /**
     * Gives a direct result for mp4, the master result for a master playlist, or else a fallback
     * result with the converted URL, carrying an error when one was caught.
     */
    fun resolveVideo(
        context: Context,
        resUrl: String,
        result: WebViewResult?,
        parser: ContentParser,
        isHls: Boolean
    ): WebViewResult {
        return try {
            val fileName: String? = URLUtil.guessFileName(resUrl, null, null)
            // With isHls set, the extension in the URL is ignored, so an HLS stream whose path
            // lacks .m3u8 is still fetched.
            val fileExtension = if (isHls) "m3u8" else fileName?.let { File(it).extension }
            if (fileExtension == "mp4") {
                return WebViewResult().apply {
                    video = true
                    url = convertUrl(resUrl, parser)
                    title = result?.title ?: fileName
                }
            } else if (fileExtension == "m3u8") {
                // Only a master playlist returns here; a media playlist gives first = false and
                // falls through to the fallback result below with a null error.
                parseHlsPlaylist(context, resUrl, result, parser).run {
                    if (first) {
                        return second
                    }
                    null
                }
            } else {
                null
            }
        } catch (e: Throwable) {
            // Any failure, network or parse, clears AppMediator's cache and becomes the error of
            // the fallback result instead of reaching the caller.
            e.also { AppMediator.clearCache() }
        }.let { error ->
            WebViewResult().apply {
                this.error = error
                video = true
                url = convertUrl(resUrl, parser)
                title = result?.title ?: URLUtil.guessFileName(url, null, null)
            }
        }
    }

    fun parseHlsPlaylist(
        context: Context,
        resUrl: String,
        result: WebViewResult?,
        parser: ContentParser
    ): Pair<Boolean, WebViewResult> {
        // The playlist is fetched with the PC or mobile user agent, as the parser asks.
        val ua = if (parser.useUAPC) {
            context.getString(R.string.lay_main_activity_user_agent_pc)
        } else {
            context.getString(
                R.string.lay_main_activity_user_agent,
                Build.VERSION.RELEASE,
                Build.MODEL,
                Build.DISPLAY
            )
        }
        val req = Request
            .Builder()
            .url(resUrl)
            .header("User-Agent", ua)
            .method("GET", null)
            .build()
        // Runs synchronously on a new client per call, so on Android callers must be off the main
        // thread.
        val res = OkHttpClient().newCall(req).execute()
        val body = res.body?.bytes() ?: throw IOException("no body")
        val plist = String(body, charset = Charsets.UTF_8)
        // Only a 403 counts as a failure; other status codes fall through and their body is parsed
        // like a playlist.
        if (res.code != 403) {
            // A master playlist is recognised only by BANDWIDTH appearing somewhere in the text;
            // anything else yields (false, empty result).
            if (plist.contains("BANDWIDTH")) {
                val playlistRoot = URL(resUrl)
                val lines = plist.lines()
                val variants = ArrayList<WebViewResult>()
                val mediaGroups = ArrayList<MediaGroup>()
                // Tags are handled in file order, so the audio lookup below only finds
                // #EXT-X-MEDIA groups declared above the variant line.
                lines.forEachIndexed { index, line ->
                    if (line.startsWith("#EXT-X-I-FRAME-STREAM-INF")) {
                        // ignore
                    } else if (line.contains("BANDWIDTH")) {
                        // A failure here, such as a URI expected on the line after the last one,
                        // is logged and drops only this variant.
                        try {
                            val resolution = parseResolution(line)
                            val bandwidth = parseAttribute(line, "BANDWIDTH").toLongOrNull() ?: 0
                            // the variant URI is either an attribute or the next line
                            val videoPlaylistUrl =
                                if (line.contains("URI"))
                                    parseAttribute(line, "URI")
                                else lines[index + 1]
                            val audioPlaylist =
                                if (!line.contains("AUDIO")) {
                                    null
                                } else {
                                    val groupId = parseAttribute(line, "AUDIO")
                                    mediaGroups.firstOrNull { group ->
                                        "AUDIO" == group.type && group.groupId == groupId
                                    }
                                }
                            val l = resolveUrl(videoPlaylistUrl, playlistRoot)
                            variants += WebViewResult().apply {
                                video = true
                                liveStream = true
                                this.bandwidth = bandwidth
                                resolutionVariants = true
                                this.resolution = resolution
                                this.url = "$l"
                                mediaUrl = audioPlaylist?.url?.let { resolveUrl(it, playlistRoot)?.toString() }
                                // A variant is marked downloadable only when it has no separate
                                // audio playlist.
                                regionDownloadable = mediaUrl.isNullOrEmpty()
                                title = result?.title ?: URLUtil.guessFileName(playlistRoot.toString(), null, null)
                                parentTitle = title
                                // The title before this swap becomes parentTitle, e.g. parentTitle
                                // "show.m3u8" and title "show.mp4".
                                title = if (title != null) title?.replace(".m3u8", ".mp4") else ""
                                val x = runCatching {
                                    // For example, "720p30" gives "720" and Size(0, 720), and
                                    // "1280x720" is split into width and height; " 30" leaves "",
                                    // which fails toInt, so width and height stay unset.
                                    val size = resolution.substringBefore("p").substringBefore(" ")
                                    if (size.indexOf("x") != -1) Size.parseSize(size) else Size(0, size.toInt())
                                }.getOrNull()
                                if (x != null) {
                                    width = x.width
                                    height = x.height
                                }
                                thumb = result?.thumb
                            }
                        } catch (e: Throwable) { AppMediator.logDebug(e.message) }
                    } else if (line.startsWith("#EXT-X-MEDIA")) {
                        val group = parseAttribute(line, "URI")
                        val type = parseAttribute(line, "TYPE")
                        val id = parseAttribute(line, "GROUP-ID")
                        val name = parseAttribute(line, "NAME")
                        // Media tags without a TYPE or GROUP-ID are dropped and can never match a
                        // variant's AUDIO group.
                        if (type.isNotEmpty() && id.isNotEmpty()) {
                            mediaGroups += MediaGroup(type, id, name, group)
                        }
                    }
                }
                return WebViewResult().apply {
                    video = true
                    masterPlaylist = true
                    liveStream = true
                    // With no incoming result the master defaults to downloadable.
                    regionDownloadable = result?.regionDownloadable ?: true
                    url = "$playlistRoot"
                    title = result?.title ?: URLUtil.guessFileName(url, null, null)
                    title = if (title != null) title?.replace(".m3u8", ".mp4") else ""
                    parentTitle = result?.parentTitle
                    children = variants
                    thumb = result?.thumb
                    duration = result?.duration ?: 0
                }.run {
                    Pair(true, this)
                }
            }
            return Pair(false, WebViewResult())
        } else {
            // A 403 body mentioning manifest_restricted gets the narrower exception, which the
            // retry functions below do not retry.
            if (plist.contains("manifest_restricted")) {
                throw ManifestRestrictedException(plist)
            }
            throw ManifestException(plist)
        }
    }

    /**
     * Makes a variant or media URI absolute against the playlist URL, or returns null if the
     * result is not a valid URL.
     */
    fun resolveUrl(url: String, playlistRoot: URL): URL? {
        var url = url
        // A root-relative path ("/hls/low.m3u8") goes on the host, not on the playlist's folder.
        if (url.startsWith("/")) url = URL(playlistRoot, url).toString()
        if (!url.startsWith("http")) {
            url = playlistRoot.toString().let {
                it.substring(
                    0, it.lastIndexOf('/') + 1
                )
            } + url
        }
        return try {
            URL(url)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Returns the text after "attr=" up to the next comma, with quotes removed, or "" when the
     * attribute is absent; e.g. RESOLUTION on "BANDWIDTH=1280000,RESOLUTION=1280x720" gives
     * "1280x720", but a quoted value holding a comma is cut at that comma.
     */
    fun parseAttribute(line: String, attr: String): String {
        val i = line.indexOf("$attr=")
        if (i != -1) {
            val idx = (i + attr.length + 1)
            var endIdx = line.indexOf(",", idx)
            if (endIdx < 0 || endIdx < idx) {
                endIdx = line.length
            }
            var value = line.substring(idx, endIdx)
            value = value.replace("\"", "")
            value = value.replace("'", "")
            return value
        }
        return ""
    }

    /**
     * Prefers a VIDEO attribute other than "chunked", then height plus rounded-up frame rate, then
     * the raw RESOLUTION.
     */
    fun parseResolution(line: String): String {
        val r = parseAttribute(line, "RESOLUTION")
        val frameRate = parseAttribute(line, "FRAME-RATE")
        val customRes = parseAttribute(line, "VIDEO").replace("\"", "")

        return if (customRes.isNotEmpty() && customRes != "chunked") {
            customRes
        } else if (frameRate.isNotEmpty()) {
            runCatching {
                val p = ceil(frameRate.toFloat()).toInt()
                val k = r.split("x")
                // RESOLUTION=1280x720 with FRAME-RATE=29.970 gives "720p30"; without an "x" it
                // gives "<r> 30", and a frame rate that is not a number keeps r.
                if (k.size >= 2) "${k[1]}p$p" else "$r $p"
            }.getOrDefault(r)
        } else {
            r
        }
    }

    /**
     * Attempts 0 and 1 retry after 0 and 1 seconds; from the third error on, the error is passed
     * downstream and ends the retries.
     */
    val RETRY_DELAY_ZERO = Function<Pair<Int, Throwable>, Flowable<*>> { input ->
        AppMediator.logWarning(input.second.message)
        AppMediator.logDebug(input.first)
        if (input.first <= 1) {
            Flowable.timer(input.first.toLong(), TimeUnit.SECONDS)
        } else {
            Flowable.error<Long>(input.second)
        }
    }

    /**
     * Clears the cache and backs off one second longer than RETRY_DELAY_ZERO: 1 s, then 2 s, then
     * the error.
     */
    val RETRY_DELAY_ONE = Function<Pair<Int, Throwable>, Flowable<*>> { input ->
        AppMediator.logWarning()
        val e = input.second
        AppMediator.clearCache()
        AppMediator.logDebug(input.first)
        if (input.first <= 1) {
            Flowable.timer((input.first + 1).toLong(), TimeUnit.SECONDS)
        } else {
            Flowable.error<Long>(e)
        }
    }

    // manifest and playlist errors are not retried
    val RETRY_DELAY_TWO = Function<Pair<Int, Throwable>, Flowable<*>> { input ->
        val tries = input.first
        // ManifestRestrictedException or PlaylistException fail at once; other errors get the same
        // 0 s then 1 s schedule, clearing the cache before each retry.
        if (input.second !is ManifestRestrictedException && input.second !is PlaylistException && tries <= 1) {
            AppMediator.logWarning()
            AppMediator.clearCache()
            Flowable.timer(tries.toLong(), TimeUnit.SECONDS)
        } else {
            Flowable.error<Long>(input.second)
        }
    }

    /**
     * Only reorders its arguments into the (attempt, error) pair that the delay functions take.
     */
    val RETRY_DELAY_THREE = BiFunction<Throwable, Int, Pair<Int, Throwable>> { e, i ->
        Pair(i, e)
    }

    /**
     * Same decision and delays as RETRY_DELAY_TWO.
     */
    val RETRY_DELAY_FOUR = Function<Pair<Int, Throwable>, Flowable<*>> { input ->
        val tries = input.first
        val e = input.second
        if (e !is ManifestRestrictedException && e !is PlaylistException && tries <= 1) {
            AppMediator.logWarning()
            AppMediator.clearCache()
            Flowable.timer(tries.toLong(), TimeUnit.SECONDS)
        } else {
            Flowable.error<Long>(e)
        }
    }

    /**
     * Same decision and delays as RETRY_DELAY_TWO.
     */
    val RETRY_DELAY_FIVE = Function<Pair<Int, Throwable>, Flowable<*>> { input ->
        if (input.second !is ManifestRestrictedException && input.second !is PlaylistException && input.first <= 1) {
            AppMediator.logWarning()
            AppMediator.clearCache()
            Flowable.timer(input.first.toLong(), TimeUnit.SECONDS)
        } else {
            Flowable.error<Long>(input.second)
        }
    }

    /**
     * Maps a Twitch response to its description list.
     */
    val RETRY_DESCR = Function<TwitchVideoResponse, List<TwitchVideoResponse.Desc>> {
        it.data
    }

    /**
     * Swallows any error into an empty description list.
     */
    val RETRY_EMPTY = Function<Throwable, List<TwitchVideoResponse.Desc>> { ArrayList() }

    /**
     * Maps any error to false.
     */
    val RETRY_IS_NOT_FOUND = Function<Throwable, Boolean> { false }

    /**
     * Same logging and schedule as RETRY_DELAY_ZERO.
     */
    val RETRY_DELAY_NINE = Function<Pair<Int, Throwable>, Flowable<*>> { input ->
        AppMediator.logWarning(input.second.message)
        AppMediator.logDebug(input.first)
        if (input.first <= 1) {
            Flowable.timer(input.first.toLong(), TimeUnit.SECONDS)
        } else {
            Flowable.error<Long>(input.second)
        }
    }
}
