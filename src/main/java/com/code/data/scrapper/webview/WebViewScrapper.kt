/*
 * Loads a page into an off-screen WebView, runs a parser-supplied JavaScript function in it at
 * chosen page events, and passes each string the script reports to a callback. Scripts report
 * through the DATAPARSER interface into onParserResult. That method turns HTML-looking or null
 * reports into "[]" and hands them to onResult on a single worker thread, which ends the run once
 * a FINISHED_LOAD and some other event have both arrived. The Flowable-returning scrap first
 * downloads the HTML on the IO scheduler, then injects the script and loads the HTML on the main
 * thread, turning callback reports into emissions. finalUrl is shared by the download and the page
 * events, and cancel resets the run state and destroys the WebView.
 */
package com.code.data.scrapper.webview

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import com.code.data.scrapper.ContentParser
import com.code.app.R
import com.code.data.scrapper.adblock.AdBlockWebViewClient
import com.code.data.scrapper.adblock.AdBlocker
import com.code.data.scrapper.adblock.PageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.exceptions.UndeliverableException
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink
import okio.source
import pb.CrashReporter

/**
 * Each instance drives at most one WebView at a time. watchResourcePatterns are regular
 * expressions tested against loaded resource URLs, and instanceId only labels the error raised
 * when a run ends without data.
 */
class WebViewScrapper(
    private val watchResourcePatterns: MutableList<String> = mutableListOf(),
    private val instanceId: Int = globalId++
) {

    companion object {
        /**
         * Read and incremented by the default argument, so instances built without an id get 1000,
         * 1001 and so on in creation order.
         */
        private var globalId = 1000
    }

    /**
     * Set once a FINISHED_LOAD report has been seen. onResult sets it, and cancel resets it.
     */
    private var isFinishing = false

    /**
     * Set once any report arrives whose event is not FINISHED_LOAD, including reports with a null
     * event type.
     */
    private var hasPreFinishedData = false

    private var webView: WebView? = null
    /**
     * Handler for the looper of the thread that built the WebView. If that thread has no looper
     * this is null, and destroyWebView then posts nothing.
     */
    private var webViewHandler: Handler? = null
    // One thread keeps the parser reports in order and their flags unshared; it ends when idle.
    private val eventExecutor = ThreadPoolExecutor(1, 1, 3, TimeUnit.SECONDS, LinkedBlockingQueue()).apply { allowCoreThreadTimeOut(true) }
    /**
     * Called with (result, finalUrl, eventType, finished). cancel clears it, so later reports go
     * nowhere.
     */
    private var resultCallback: ((String, String, String?, Boolean) -> Unit)? = null

    /**
     * URLs already reported by onLoadResource, so each matching resource is reported once. Neither
     * cancel nor scrap clears it.
     */
    private val matchResources = LinkedBlockingQueue<String>()

    /**
     * Last known page URL. scrap sets it, the download's final URL and the page-commit and
     * page-finish events replace it, and every result is sent with it.
     */
    var finalUrl: String = ""


    @SuppressLint("AddJavascriptInterface", "SetJavaScriptEnabled")
    private fun createWebView(
        ctx: Context,
        contentParser: ContentParser,
        preferJsonData: Boolean
    ) {
        // Any previous WebView is let go first, so one instance never drives two views.
        destroyWebView()
        val userAgentString = getUserAgentString(ctx, contentParser)
        val webView = WebView(ctx).also { this.webView = it }
        // Taken from the calling thread; destroyWebView later posts destroy back to this looper.
        webViewHandler = Looper.myLooper()?.let { Handler(it) }
        with(webView.settings) {
            allowFileAccess = true
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            // useUAPC pairs the desktop user agent chosen by getUserAgentString with a wide
            // viewport in overview mode.
            useWideViewPort = contentParser.useUAPC
            loadWithOverviewMode = contentParser.useUAPC
            if (contentParser.useUAPC) {
                webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_INSET
                webView.isScrollbarFadingEnabled = false
            }
            // When vidato is true, media may autoplay without a user gesture. When it is null, the
            // WebView default stays.
            contentParser.vidato?.let { vidato -> mediaPlaybackRequiresUserGesture = !vidato }
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            userAgentString.let { userAgent -> this.userAgentString = userAgent }
        }

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The second argument lets the important priority be waived while the view is not
            // visible.
            webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, true)
        }
        // Page scripts call DATAPARSER.onResult(result, eventType). This is how script results
        // reach Kotlin.
        webView.addJavascriptInterface(DataParserScriptInterface(), "DATAPARSER")
        webView.webViewClient = BrowserWebViewClient(contentParser, preferJsonData)

        webView.webChromeClient = BrowserWebChromeClient(ctx)
    }

    /**
     * Posting destroy to the creating thread's handler keeps the WebView call on its own thread.
     * The fields are cleared at once, so a new view can be built while the old one still waits to
     * be destroyed.
     */
    private fun destroyWebView() {
        try {
            CrashReporter.logDebug()
            webView?.let { wv ->
                webViewHandler?.post { wv.destroy() }
            }
            webView = null
            webViewHandler = null
        } catch (e: Throwable) {
            CrashReporter.logException()
        }
    }

    private fun getReferer(url: String?): String {
        return Uri.parse(url).let { uri ->
            Uri.Builder().scheme(uri.scheme).authority(uri.authority).build().toString()
        }
    }

    /**
     * Returns the whole body as a string, paired with the URL of the last request after OkHttp
     * followed redirects.
     */
    @Throws(Exception::class)
    private fun okhttpDownloadWebPage(
        okHttpClient: OkHttpClient,
        url: String,
        userAgentString: String
    ): Pair<String, String> {
        CrashReporter.logDebug()
        val request = Request.Builder().apply {
            url(url)
            header("user-agent", userAgentString)
            header("Cache-Control", "no-cache")
            method("GET", null)
        }.build()

        val response = okHttpClient.newCall(request).execute()
        // An error page is no page: the fallback download tries once more.
        if (!response.isSuccessful) {
            response.close()
            throw Exception("Could not download web page $url")
        }

        // response.request is the request after redirects, so this is the landing URL and not the
        // one passed in.
        val lastUrl = response.request.url.toString()
        val result = response.body?.string()
            ?: throw Exception("Could not download web page $url")
        response.close()
        CrashReporter.logDebug()
        return Pair(result, lastUrl)
    }

    /**
     * Fallback download through HttpURLConnection. It copies the stream into memory with okio,
     * decodes it as UTF-8, and disconnects both on success and when reading throws.
     */
    @Throws(Exception::class)
    private fun okioDownloadPage(url: String, userAgentString: String): Pair<String, String> {
        CrashReporter.logDebug()
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.setRequestProperty("User-Agent", userAgentString)
        connection.connect()
        val lastUrl = connection.getHeaderField("Location")
        val result = try {
            // A null inputStream leaves result null, which leads to the exception at the end.
            connection.inputStream?.source()?.use { source ->
                ByteArrayOutputStream().use { stream ->
                    stream.sink().buffer().apply {
                        writeAll(source)
                        // Push the buffered tail into the stream before reading it
                        flush()
                    }
                    stream.toString("UTF-8")
                }
            }
        } catch (e: Throwable) {
            connection.disconnect()
            throw e
        }
        if (result != null) {
            connection.disconnect()
            CrashReporter.logDebug()
            // Followed redirects leave no Location header: the connection's URL is the last one.
            return Pair(result, lastUrl ?: connection.url.toString())
        }
        throw Exception("Could not download web page $url")
    }

    /**
     * A report containing "<html" is taken as page markup, not parser output. Like null, it
     * becomes the empty JSON array "[]", while an empty string passes through unchanged.
     */
    private fun onParserResult(result: String?, eventType: String?) {
        if (result != null) {
            if (result.contains("<html")) {
                CrashReporter.logDebug()
                onResult("[]", eventType, resultCallback)
            } else {
                CrashReporter.logDebug()
                onResult(result, eventType, resultCallback)
            }
        } else {
            CrashReporter.logDebug()
            onResult("[]", eventType, resultCallback)
        }
    }

    /**
     * Example: with reports STARTED then FINISHED_LOAD, STARTED sets hasPreFinishedData but
     * shouldCancel stays false. FINISHED_LOAD then sets isFinishing, the callback gets
     * finished=true, and cancel runs. If FINISHED_LOAD comes first, the run ends only when some
     * other event arrives.
     */
    private fun onResult(
        result: String,
        eventType: String?,
        resultCallback: ((String, String, String?, Boolean) -> Unit)?
    ) {
        // The callback passed in is the one read when the report came in, so a report queued
        // before cancel still reaches the old callback.
        eventExecutor.execute {
            val event = if (eventType != null) PageEvent.fromString(eventType) else null
            isFinishing = isFinishing || event == PageEvent.FINISHED_LOAD
            hasPreFinishedData = hasPreFinishedData || event != PageEvent.FINISHED_LOAD
            val shouldCancel = isFinishing && hasPreFinishedData
            resultCallback?.invoke(result, finalUrl, eventType, shouldCancel)
            if (shouldCancel) {
                // This runs on the executor thread; destroyWebView only posts the destroy call to
                // the WebView's handler.
                cancel()
            }
        }
    }

    /**
     * Resets the per-run flags and callback so the instance can scrap again. finalUrl and
     * matchResources are kept.
     */
    fun cancel() {
        CrashReporter.logDebug()
        this.resultCallback = null
        this.isFinishing = false
        this.hasPreFinishedData = false
        destroyWebView()
    }

    /**
     * A non-empty uapc or uamob overrides the app's string resources. Otherwise the mobile
     * resource is formatted with the OS release, device model and build display values.
     */
    fun getUserAgentString(context: Context, contentParser: ContentParser): String {
        if (contentParser.useUAPC) {
            if (contentParser.uapc != null && contentParser.uapc!!.isNotEmpty()) {
                return contentParser.uapc!!
            }
            return context.getString(R.string.user_agent_string_pc)
        }
        if (contentParser.uamob != null && contentParser.uamob!!.isNotEmpty()) {
            return contentParser.uamob!!
        }
        return context.getString(
            R.string.user_agent_string,
            Build.VERSION.RELEASE,
            Build.MODEL,
            Build.DISPLAY
        )
    }

    /**
     * Loads pageUrl itself with preferJsonData false. Scripts then run only at the page events
     * handled by BrowserWebViewClient.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun scrap(
        ctx: Context,
        pageUrl: String,
        parser: ContentParser,
        resultCallback: (String, String, String?, Boolean) -> Unit
    ) {
        CrashReporter.logDebug()
        finalUrl = pageUrl
        this.resultCallback = resultCallback
        createWebView(ctx, parser, false)
        webView?.loadUrl(pageUrl)
    }

    /**
     * Loads the supplied HTML with pageUrl as base URL, so relative references resolve against
     * that page.
     */
    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun scrap(
        ctx: Context,
        pageUrl: String,
        parser: ContentParser,
        html: String,
        preferJsonData: Boolean,
        resultCallback: (String, String, String?, Boolean) -> Unit
    ) {
        CrashReporter.logDebug()
        finalUrl = pageUrl
        this.resultCallback = resultCallback
        createWebView(ctx, parser, preferJsonData)
        // Run the parser script once the injected page has loaded
        val page = html.replace(
            "</head>",
            "<script type='text/javascript'>window.onload = function(){(function(nativeData,parser){parser(nativeData);})('DOM_LOADED', " +
                    (if (preferJsonData) parser.webViewScriptJson else parser.webviewScript) +
                    ");};</script>" + "</head>"
        )
        webView?.loadDataWithBaseURL(finalUrl, page, "text/html", "UTF-8", null)
    }

    /**
     * Emits (result, page URL) pairs, one for each non-empty report. The stream completes when the
     * run finishes with data and errors when it finishes without any. Each subscription downloads
     * the page again and builds a new WebView.
     */
    fun scrap(
        context: Context,
        okHttpClient: OkHttpClient,
        pageUrl: String,
        contentParser: ContentParser,
        preferJsonData: Boolean
    ): Flowable<Pair<String, String>> {
        CrashReporter.logDebug()
        val userAgentString = getUserAgentString(context, contentParser)
        return Flowable.create<Pair<String, String>>({ emitter ->
            if (!emitter.isCancelled) {
                try {
                    // Any OkHttp failure, including a non-success status, falls back to
                    // HttpURLConnection. If that also throws, the outer catch turns it into
                    // onError.
                    val page = try {
                        okhttpDownloadWebPage(okHttpClient, pageUrl, userAgentString)
                    } catch (e: Throwable) {
                        okioDownloadPage(pageUrl, userAgentString)
                    }
                    // An empty final URL keeps the current finalUrl.
                    if (page.second.isNotEmpty()) {
                        finalUrl = page.second
                    }
                    CrashReporter.logDebug()
                    if (!emitter.isCancelled) {
                        emitter.onNext(page)
                        emitter.onComplete()
                    }
                } catch (e: Throwable) {
                    CrashReporter.logException()
                    if (!emitter.isCancelled) {
                        // Failures while delivering the error are logged instead of escaping the
                        // emitter.
                        try {
                            emitter.onError(e)
                        } catch (undelivered: UndeliverableException) {
                            CrashReporter.logException()
                        } catch (t: Throwable) {
                            CrashReporter.logException()
                        }
                    }
                }
            }
        }, BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.io())
            .flatMap { (html, url) ->
                var hasData = false
                // hasData records whether any non-empty report arrived before the finished flag,
                // and so picks onComplete or onError. This part subscribes on the main thread
                // because the WebView is created and loaded there.
                Flowable.create<Pair<String, String>>({ resultEmitter ->
                    if (resultEmitter.isCancelled) return@create
                    // The downloaded HTML is loaded with the download's final URL as base.
                    this@WebViewScrapper.scrap(
                        context,
                        url,
                        contentParser,
                        html,
                        preferJsonData
                    ) { res, rurl, eventType, isFinished ->
                        if (res.isNotEmpty() && !resultEmitter.isCancelled) {
                            hasData = true
                            if (!resultEmitter.isCancelled) {
                                // The pair carries the download URL, not rurl, so navigation
                                // inside the WebView does not change the emitted URL.
                                resultEmitter.onNext(Pair(res, url))
                            }
                        }
                        // onResult sets the finished flag only in the call that also cancels, so
                        // this is the stream's single terminal point.
                        if (isFinished && !resultEmitter.isCancelled) {
                            if (!hasData) {
                                try {
                                    resultEmitter.onError(Exception("WebViewScraper $instanceId could not find json data"))
                                } catch (e: Throwable) {
                                    resultEmitter.onError(e)
                                }
                            } else {
                                resultEmitter.onComplete()
                            }
                        }
                    }
                }, BackpressureStrategy.BUFFER).subscribeOn(AndroidSchedulers.mainThread())
            }
    }

    /**
     * Suppresses page dialogs and console output and answers window requests itself, so scripts
     * cannot stall the hidden view waiting on a user.
     */
    class BrowserWebChromeClient(private val context: Context) : WebChromeClient() {

        /**
         * Uses the app's play icon as the video poster. If decoding throws, the default poster is
         * used.
         */
        override fun getDefaultVideoPoster(): Bitmap? {
            return try {
                return BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.ic_play_circle_filled_black_24dp
                )
            } catch (e: Throwable) {
                CrashReporter.logException()
                super.getDefaultVideoPoster()
            }
        }

        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            // The message is sent back without a new WebView attached to it, and returning true
            // marks the request as handled.
            resultMsg.sendToTarget()
            return true
        }

        private fun blockAlert(result: JsResult): Boolean {
            // cancel settles the dialog as dismissed, and returning true tells the WebView it was
            // handled. The super calls after || are therefore never reached.
            result.cancel()
            return true
        }


        override fun onJsAlert(
            view: WebView?,
            message: String?,
            url: String?,
            result: JsResult
        ): Boolean {
            return blockAlert(result) || super.onJsConfirm(view, message, url, result)
        }

        override fun onJsConfirm(
            view: WebView?,
            message: String?,
            url: String?,
            result: JsResult
        ): Boolean {
            return blockAlert(result) || super.onJsConfirm(view, message, url, result)
        }

        override fun onJsPrompt(
            view: WebView?,
            url: String?,
            message: String?,
            defaultValue: String?,
            result: JsPromptResult
        ): Boolean {
            return blockAlert(result) || super.onJsPrompt(
                view,
                url,
                message,
                defaultValue,
                result
            )
        }

        /**
         * Returning true marks every console message as handled.
         */
        override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
            return true
        }
    }

    @Suppress("unused")
    inner class DataParserScriptInterface {

        @JavascriptInterface
        fun onResult(result: String?, eventType: String?) {
            onParserResult(result, eventType)
        }

    }

    /**
     * Runs the parser at page events according to the parser's flags. The JSON script runs on the
     * events listed in useWSJNPageEvents, and the chosen script runs at start, commit-visible and
     * finish. Requests for blacklisted file types are blocked.
     */
    inner class BrowserWebViewClient(
        private val parser: ContentParser,
        private val preferJsonData: Boolean
    ) : AdBlockWebViewClient() {

        override fun isAllowAds(): Boolean {
            return parser.allowAds
        }

        /**
         * Reports each loaded resource URL that matches a watch pattern as event LOAD_RESOURCE.
         * With no patterns, nothing is reported.
         */
        override fun onLoadResource(view: WebView?, url: String?) {
            if (url != null) {
                if (watchResourcePatterns.isNotEmpty()) {
                    CrashReporter.logDebug()
                    // Each pattern is compiled again on every resource load. A pattern that is not
                    // a valid regex throws here.
                    if (watchResourcePatterns.none { Regex(it).containsMatchIn(url) }) {
                        return
                    }
                    CrashReporter.logDebug()
                    // Duplicate URLs are dropped, so a resource loaded repeatedly is reported
                    // once.
                    if (!matchResources.contains(url)) {
                        matchResources.add(url)
                        onParserResult(url, "LOAD_RESOURCE")
                    }
                }
            }
        }

        @SuppressLint("SetJavaScriptEnabled")
        override fun onPageCommitVisible(view: WebView, url: String) {
            // Recorded before any script runs, so that script's reports carry this URL.
            finalUrl = url
            // The JNPE run always uses the JSON script and its delay, and passes false for
            // useFastPath, so no _FAST run is made.
            if (parser.useWSJNPageEvent && parser.useWSJNPageEvents?.contains("cv") == true)
                handlePageLoaded(
                    view,
                    "COMMIT_VISIBLE_JNPE",
                    getScript(parser, true),
                    wsDelay = getDelay(parser, true),
                    false
                )

            if (parser.useWSPageEvent)
                handlePageLoaded(
                    view,
                    "COMMIT_VISIBLE",
                    getScript(parser, preferJsonData),
                    getDelay(parser, preferJsonData)
                )
        }

        @SuppressLint("SetJavaScriptEnabled")
        override fun onPageFinished(view: WebView, url: String) {
            finalUrl = url
            // handled records whether any script was scheduled. If none was, an empty
            // FINISHED_LOAD report still lets onResult end the run.
            var handled = false
            if (parser.useWSJNPageEvent && parser.useWSJNPageEvents?.contains("pf") == true) {
                handled = true
                handlePageLoaded(
                    view,
                    "FINISHED_LOAD_JNPE",
                    getScript(parser, true),
                    wsDelay = getDelay(parser, true), useFastPath = false
                )
            }
            if (parser.useWSPageEvent) {
                handled = true
                handlePageLoaded(
                    view,
                    "FINISHED_LOAD",
                    getScript(parser, preferJsonData),
                    wsDelay = getDelay(parser, preferJsonData)
                )
            }
            if (!handled) {
                // "" passes through onParserResult unchanged, so the callback gets an empty
                // result. The run ends only if some other event was reported before.
                onParserResult("", "FINISHED_LOAD")
            }
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // The script runs with no delay at page start, before the page content has loaded.
            if (view != null && parser.useWSPageEvent) {
                handlePageLoaded(
                    view,
                    eventName = "STARTED",
                    wsScript = getScript(parser, preferJsonData),
                    wsDelay = 0
                )
            }
        }


        @TargetApi(Build.VERSION_CODES.O)
        override fun onRenderProcessGone(
            view: WebView?,
            detail: RenderProcessGoneDetail?
        ): Boolean {
            // Returning true keeps the app running after the renderer is gone.
            view?.destroy()
            return true
        }


        @SuppressLint("SetJavaScriptEnabled")
        private fun handlePageLoaded(
            view: WebView, eventName: String, wsScript: String, wsDelay: Long,
            useFastPath: Boolean = true
        ) {
            if (wsScript.isNotEmpty()) {

                if (wsDelay > 0L && useFastPath) {
                    executeScript(view = view, eventName = eventName + "_FAST", wsScript)
                }
                if (wsDelay > 0L) {
                    // Posted to the current looper, or to the main looper when there is none, so
                    // the delayed call runs on a looper thread.
                    Handler(Looper.myLooper() ?: Looper.getMainLooper()).postDelayed(
                        { executeScript(view, eventName, wsScript) }, wsDelay
                    )
                } else {
                    executeScript(view, eventName, wsScript)
                }
            } else {
                // The string contains no "<html", so it reaches the callback as the result.
                onParserResult("{result: 'Invalid parser script'}", eventName)
            }
        }

        /**
         * The JSON script is used only when requested and non-empty; otherwise the regular script
         * is used.
         */
        private fun getScript(parser: ContentParser, preferJsonData: Boolean): String {
            return if (preferJsonData && !parser.webViewScriptJson.isNullOrEmpty()) {
                parser.webViewScriptJson ?: ""
            } else {
                parser.webviewScript
            }
        }

        private fun getDelay(parser: ContentParser, preferJsonData: Boolean): Long {
            // The delay follows the same choice as getScript, so a script always runs with its own
            // delay. A null delay counts as 0, which means run at once.
            return if (preferJsonData && !parser.webViewScriptJson.isNullOrEmpty()) parser.wsjnDelay
                ?: 0L else parser.wsDelay
                ?: 0L
        }

        @SuppressLint("SetJavaScriptEnabled")
        private fun executeScript(view: WebView, eventName: String, script: String) {
            try {
                // script is placed as the second argument of the wrapper, so it must be a
                // JavaScript function expression taking the event name. The event name is inserted
                // between single quotes.
                view.loadUrl(
                    "javascript:(function(nativeData,parser){parser(nativeData);})('$eventName', $script);"
                )
            } catch (e: Throwable) {
                CrashReporter.logException()
            }
        }

        /**
         * Compares the extension of the file name guessed from the URL with the blacklist for the
         * current mode. File.extension is the text after the last dot, so a name without a dot
         * yields "" and matches only an empty blacklist entry.
         */
        private fun isBlacklist(url: String?): Boolean {
            val fileName = URLUtil.guessFileName(url ?: "", null, null)
            // If fileName is null, the literal "x.x.x" is compared as the extension.
            val ext = fileName?.let { File(fileName).extension } ?: "x.x.x"
            return if (preferJsonData)
                parser.blacklistJsonFiles.any { it == ext }
            else
                parser.blacklistFiles.any { it == ext }
        }

        @android.annotation.TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldInterceptRequest(
            view: WebView, request: WebResourceRequest
        ): WebResourceResponse? {
            // A blacklisted request gets an empty response from AdBlocker instead of the network.
            // Other requests go to AdBlockWebViewClient.
            return if (isBlacklist(request.url.toString())) AdBlocker.createEmptyResource()
            else super.shouldInterceptRequest(view, request)
        }

        @android.annotation.TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Returning true cancels navigation to a blacklisted URL, so the current page stays
            // loaded.
            return if (isBlacklist(url))
                true
            else
                super.shouldOverrideUrlLoading(view, url)
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            // Same blacklist rule as the URL-only overload: a match stops the navigation.
            return if (isBlacklist(request.url.toString()))
                true
            else
                super.shouldOverrideUrlLoading(view, request)
        }

        /**
         * Notify the host application of a resource request and allow the
         * application to return the data.  If the return value is null, the WebView
         * will continue to load the resource as usual.  Otherwise, the return
         * response and data will be used.
         *
         * NOTE: This method is called on a thread other than the UI thread so clients
         * should exercise caution when accessing private data or the view system.
         *
         * @param view The WebView that is requesting the resource.
         * @param url The raw url of the resource.
         * @return A [WebResourceResponse] containing the response information or null if the WebView
         * should load the resource itself.
         */
        @android.annotation.TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            // Applies the same extension blacklist as the request-based overload.
            return if (isBlacklist(url)) AdBlocker.createEmptyResource()
            else super.shouldInterceptRequest(view, url)
        }

    }

}
