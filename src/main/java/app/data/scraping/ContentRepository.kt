/*
 * Turns a post URL into MediaFile results, either by driving a WebViewScrapper or through a source
 * created by hand, and resolves a URL through its redirects. Both scrap methods build an RxJava
 * chain with the same outline. A Ref holds the scrapper, ScrapperCleanup releases it when the
 * stream ends, mapping functions convert or parse the output, and a final onErrorResumeNext hands
 * failures to ContentResultHandler with the retry flag and a path marker of 0 or 1. The companion
 * helpers keep no state. resolveUrlWithRetry combines them with an OkHttp fallback.
 */
package app.data.scraping

import android.content.Context
import app.callbacks.RepositoryMapFunction
import app.common.ContentParseFunction
import app.data.exception.NetworkException
import app.data.mapper.ContentMapper
import app.data.mapper.WebViewResultMapper
import app.executor.PostExecutionThread
import app.functions.UrlConvertFunction
import app.handlers.RepositoryRecoverFunction
import com.code.app.view.main.report.ErrorReport
import com.code.data.model.webview.WebViewResult
import com.code.data.scrapper.ContentParser
import com.code.data.scrapper.webview.WebViewScrapper
import com.code.data.utils.DataUtils
import com.code.domain.app.model.ContentSelector
import com.code.domain.app.model.MediaFile
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Scheduler
import okhttp3.Request
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Holds the collaborators that the stream functions reach back into; each pipeline passes this
 * instance to its map and error functions.
 */
class ContentRepository(
    val context: Context,
    val gson: com.google.gson.Gson,
    val okHttpClient: OkHttpClient,
    val mapper: ContentMapper,
    val webViewResultMapper: WebViewResultMapper,
    val scheduler: Scheduler,
    val postExecutionThread: PostExecutionThread,
    val dataUtils: DataUtils,
    val errorReport: ErrorReport,
) {
    companion object {
        /**
         * Takes the first capture group of the selector's pattern, or of the default /pin/
         * pattern. An all-digit id is returned as is. At the first non-digit character the raw id
         * is returned, unless patlv2 is true; then the second-level pattern (by default, digits
         * after "--") replaces it and may yield null. Example: ".../pin/abc--987/" gives
         * "abc--987", and with patlv2 true that becomes "987".
         */
        @JvmStatic
        fun extractPostId(url: String, selector: ContentSelector): String? {
            var id = Regex(
                selector.pat?.patPostId ?: ".*/pin/([^#&?/]*).*"
            )
                .find(url)?.groups?.get(1)?.value
            // A URL the pattern doesn't match leaves id null, and null is returned.
            if (id != null) {
                var numericId: Boolean
                for (ch in id) {
                    numericId = Character.isDigit(ch)
                    if (!numericId) {
                        if (selector.patlv2 != true) return id
                        id = Regex(
                            selector.pat?.patPostIdLevel2
                                ?: ".*--(\\d+).*"
                        )
                            .find(id!!)
                            ?.groups
                            ?.get(1)
                            ?.value
                        return id
                    }
                }
            }
            return id
        }

        /**
         * Redirects are followed, and the result is the Location header or, when there is none,
         * the connection's final URL. A result equal to the input, or on the API host checked
         * below, throws a plain Exception; the catch takes only IOException, so that Exception is
         * not wrapped. I/O failures become NetworkException with the URL added to the message.
         */
        @JvmStatic
        @Throws(Exception::class)
        fun resolveRedirect(url: String, userAgent: String): String {
            return try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", userAgent)
                conn.connect()
                val location = conn.getHeaderField("Location") ?: conn.url.toString()
                conn.disconnect()
                if (location == url || location.contains(
                        "api.pinterest.com",
                        false
                    )
                ) {
                    throw Exception("URL redirect was not success $url")
                }
                location
            } catch (e: IOException) {
                val msg = e.message ?: "Network error"
                throw NetworkException(IOException("$msg -> $url", e))
            }
        }
    }

    fun applyUrlConverters(
        url: String,
        parser: ContentParser,
    ): String {
        var result = url
        for ((key, value) in parser.urlConverter) {
            result = Regex(key).replace(
                result,
                value
            )
        }
        return result
    }

    fun scrapByWebView(
        url: String,
        selector: ContentSelector,
        parser: ContentParser,
        isRetry: Boolean,
    ): Flowable<MediaFile> {
        // The Ref lets ScrapperCleanup reach the scrapper, and it stays unset if construction
        // fails.
        val scrapperRef = Ref.ObjectRef<WebViewScrapper>()
        // A failure while building or starting the scrapper becomes an error stream, so it reaches
        // the handler at the end instead of throwing from this method.
        val source: Flowable<Pair<String, String>> = try {
            val scrapper = WebViewScrapper(parser.watchResources)
            scrapperRef.element = scrapper
            scrapper.scrap(context, okHttpClient, url, parser, false)
        } catch (e: Throwable) {
            Flowable.error(e)
        }
        // Release the scrapper once the stream ends
        val released = source.doFinally(ScrapperCleanup(scrapperRef))
        val converted = released.map(UrlConvertFunction(parser, this, url))
        val parsed = converted.map(ParsedContentFunction(this, parser))
        val mapped = parsed.flatMap(RepositoryMapFunction(this))
        // The handler gets the retry flag and 0 here, while scrapByRequest passes 1.
        return mapped.onErrorResumeNext(ContentResultHandler(isRetry, this, url, selector, parser, 0))
    }

    fun scrapByRequest(
        url: String,
        selector: ContentSelector,
        parser: ContentParser,
        isRetry: Boolean,
    ): Flowable<MediaFile> {
        val scrapperRef = Ref.ObjectRef<WebViewScrapper>()
        // Shared with WebViewScrapSource along with scrapperRef; this method never reads it
        // itself.
        val completed = Ref.BooleanRef()
        val scrapSource = WebViewScrapSource(this, scrapperRef, parser, url, completed)
        // BUFFER keeps every emitted item until downstream requests it, so none are dropped.
        val created = Flowable.create(scrapSource, BackpressureStrategy.BUFFER)
        val parsed = created.map(ContentParseFunction(this, parser))
        // Cleanup sits after parsing, so it runs once the parsed stream terminates or is
        // cancelled.
        val released: Flowable<List<WebViewResult>> = parsed.doFinally(ScrapperCleanup(scrapperRef))
        // RepositoryRecoverFunction runs on the Android main thread, not on the source's thread.
        val observed = released.observeOn(AndroidSchedulers.mainThread())
        val recovered = observed.flatMap(RepositoryRecoverFunction(this))
        return recovered.onErrorResumeNext(ContentResultHandler(isRetry, this, url, selector, parser, 1))
    }

    /**
     * Zipping against an endless repeat of the URL pairs every item with it, and the zip completes
     * when the source does. Each pair then goes through UrlResultFunction(url).
     */
    fun attachUrl(source: Flowable<out Any>, url: String): Flowable<Pair<Any, String>> {
        return source.zipWith(Flowable.just(url).repeat(), UrlResultFunction.DEFAULT).map(UrlResultFunction(url))
    }

    /**
     * Tries resolveRedirect first. On any Throwable from it, including its unchanged-URL
     * exception, an OkHttp GET is made and its final request URL after redirects is used. If no
     * post id can be read from the result, the original URL is resolved once more, so a call with
     * retryCount 0 makes at most two attempts. The last resolved URL is returned even when it
     * still has no id.
     */
    @Throws(NetworkException::class)
    fun resolveUrlWithRetry(url: String, selector: ContentSelector, retryCount: Int): String {
        val ctx = context
        app.logging.CrashReporter.logDebug()

        val redirectedUrl = try {
            val userAgent = ctx.getString(2131952491)
            resolveRedirect(url, userAgent)
        } catch (resolveEx: Throwable) {
            // Fall back to letting OkHttp follow the redirects
            val userAgent = ctx.getString(2131952491)
            val builder = Request.Builder()
            builder.url(url)
            builder.header("User-Agent", userAgent)
            builder.method("GET", null)
            val request = builder.build()
            try {
                // Only the final request URL is needed, so the response is closed right away. An
                // I/O failure is wrapped the same way as in resolveRedirect.
                val response = okHttpClient.newCall(request).execute()
                val resolvedUrl = response.request.url.toString()
                response.close()
                resolvedUrl
            } catch (e: IOException) {
                val msg = e.message ?: "Network error"
                throw NetworkException(IOException("$msg -> $url", e))
            }
        }

        val id = extractPostId(redirectedUrl, selector)
        return if ((id == null || id.isEmpty()) && retryCount < 1) {
            resolveUrlWithRetry(url, selector, retryCount + 1)
        } else {
            redirectedUrl
        }
    }
}
