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
import app.sources.FlowableSourceAdapter
import com.code.app.view.main.report.ErrorReport
import com.code.data.scrapper.ContentParser
import com.code.data.scrapper.webview.WebViewScrapper
import com.code.data.utils.DataUtils
import com.code.domain.app.model.ContentSelector
import io.reactivex.rxjava3.internal.operators.flowable.H
import io.reactivex.rxjava3.internal.operators.flowable.k_2
import kotlin.jvm.internal.Ref
import okhttp3.OkHttpClient
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class ContentRepository(
    val context: Context,
    val gson: com.google.gson.j,
    val okHttpClient: OkHttpClient,
    val mapper: ContentMapper,
    val webViewResultMapper: WebViewResultMapper,
    val scheduler: ja.k_2,
    val postExecutionThread: PostExecutionThread,
    val dataUtils: DataUtils,
    val errorReport: ErrorReport,
) {
    companion object {
        @JvmStatic
        fun extractPostId(url: String, selector: ContentSelector): String? {
            var id = (Oa.i_2(
                selector.pat?.patPostId ?: ".*/pin/([^#&?/]*).*"
            )
                .b(url)?.F as Oa.g_2?)?.b(1)?.a
            if (id != null) {
                var numericId: Boolean
                // At the first non-digit, the level-2 pattern is tried only when patlv2 is true.
                // For example, "some-title--456" gives "456", and a failed match gives null. An
                // empty id is returned as "".
                for (ch in id) {
                    numericId = Character.isDigit(ch)
                    if (!numericId) {
                        if (selector.patlv2 != true) return id
                        id = (Oa.i_2(
                            selector.pat?.patPostIdLevel2
                                ?: ".*--(\\d+).*"
                        )
                            .b(id)
                            ?.F as Oa.g_2?)
                            ?.b(1)
                            ?.a
                        return id
                    }
                }
            }
            return id
        }

        @JvmStatic
        @Throws(Exception::class)
        fun resolveRedirect(url: String, userAgent: String): String {
            return try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", userAgent)
                conn.connect()
                // Uses the Location header when present, otherwise the connection's final URL.
                val location = conn.getHeaderField("Location") ?: conn.url.toString()
                conn.disconnect()
                // An unchanged URL, or one flagged by the host check, counts as a failed redirect.
                if (location == url || Oa.j.G(
                        location,
                        "api.pinterest.com",
                        false
                    )
                ) {
                    throw Exception("URL redirect was not success $url")
                }
                location
            } catch (e: IOException) {
                // Only IOException is wrapped, with the URL appended. The redirect-failure
                // Exception propagates as is.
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
        // Converters run in iteration order, each on the previous result, so an earlier rewrite
        // changes what later patterns see.
        for ((key, value) in parser.urlConverter) {
            result = Oa.i_2(key).d(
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
    ): H {
        // The ref lets the cleanup reach the scrapper. It stays null if construction throws, and
        // the error is passed to ja.a_2.d instead of being thrown.
        val scrapperRef = Ref.ObjectRef<WebViewScrapper>()
        val source: ja.a_2 = try {
            val scrapper = WebViewScrapper(parser.watchResources)
            scrapperRef.element = scrapper
            scrapper.scrap(context, okHttpClient, url, parser, false)
        } catch (e: Throwable) {
            ja.a_2.d(e)
        }
        // Release the scrapper once the stream ends
        val released = k_2(source, ScrapperCleanup(scrapperRef, 2))
        val converted = H(released, UrlConvertFunction(parser, this, url, 26), 1)
        val parsed = H(converted, ParsedContentFunction(this, parser), 1)
        val mapped = H(parsed, RepositoryMapFunction(this, 20), 0)
        return H(mapped, ContentResultHandler(isRetry, this, url, selector, parser, 0), 2)
    }

    fun scrapByRequest(
        url: String,
        selector: ContentSelector,
        parser: ContentParser,
        isRetry: Boolean,
    ): H {
        val scrapperRef = Ref.ObjectRef<WebViewScrapper>()
        val completed = kotlin.jvm.internal.s_2()
        val scrapSource = WebViewScrapSource(this, scrapperRef, parser, url, completed)
        val created = ja.a_2.b(FlowableSourceAdapter(scrapSource, 5), 3)
        val parsed = H(created, ContentParseFunction(this, parser), 1)
        val released: ja.a_2 = k_2(parsed, ScrapperCleanup(scrapperRef, 1))
        val observed = released.l(ia.b_2.a())
        val recovered = H(observed, RepositoryRecoverFunction(this, 21), 0)
        return H(recovered, ContentResultHandler(isRetry, this, url, selector, parser, 1), 2)
    }

    fun attachUrl(source: ja.a_2, url: String): ja.a_2 {
        return source.n(ja.a_2.h(), UrlResultFunction.DEFAULT).e(UrlResultFunction(url))
    }

    @Throws(NetworkException::class)
    fun resolveUrlWithRetry(url: String, selector: ContentSelector, retryCount: Int): String {
        val ctx = context
        mb.d_2.p()

        // Any failure of resolveRedirect falls back to a GET through okHttpClient, and the URL of
        // the final request is used.
        val redirectedUrl = try {
            val userAgent = ctx.getString(2131952491)
            resolveRedirect(url, userAgent)
        } catch (resolveEx: Throwable) {
            // Fall back to letting OkHttp follow the redirects
            val userAgent = ctx.getString(2131952491)
            val builder = B1.i_2()
            builder.s(url)
            builder.k("User-Agent", userAgent)
            builder.m("GET", null)
            val request = builder.f()
            try {
                val response = okHttpClient.newCall(request).execute()
                val resolvedUrl = response.request.url.toString()
                // Only the final URL is needed, so the response is closed without reading the
                // body.
                response.close()
                resolvedUrl
            } catch (e: IOException) {
                val msg = e.message ?: "Network error"
                throw NetworkException(IOException("$msg -> $url", e))
            }
        }

        val id = extractPostId(redirectedUrl, selector)
        // Retries once when no id is found on the first attempt. After that, the URL is returned
        // even without an id.
        return if ((id == null || id.isEmpty()) && retryCount < 1) {
            resolveUrlWithRetry(url, selector, retryCount + 1)
        } else {
            redirectedUrl
        }
    }
}
