/*
 * A Flowable source of (JSON, page URL) reports from a WebViewScrapper made for this subscription.
 * The scrapper is stored in scrapperRef so a cleanup action such as ScrapperCleanup can cancel it.
 * Unlike ScrapeTask, the stream completes even when no report came.
 */
package app.data.scraping

import android.os.Handler
import android.os.Looper
import com.code.data.scrapper.ContentParser
import com.code.data.scrapper.webview.WebViewScrapper
import io.reactivex.rxjava3.core.FlowableEmitter
import io.reactivex.rxjava3.core.FlowableOnSubscribe
import kotlin.jvm.internal.Ref

/**
 * Loads the link itself in a scrapper's WebView (on the main thread) and emits every parser report
 * as (JSON, page URL) until the scrapper says the page is done.
 */
class WebViewScrapSource(
    private val repository: ContentRepository,
    private val scrapperRef: Ref.ObjectRef<WebViewScrapper>,
    private val parser: ContentParser,
    private val url: String,
    private val completed: Ref.BooleanRef,
) : FlowableOnSubscribe<Pair<String, String>> {
    override fun subscribe(emitter: FlowableEmitter<Pair<String, String>>) {
        // WebView work must happen on the main thread, so the scrapper is created in a runnable
        // posted to the main looper rather than on the subscribing thread.
        Handler(Looper.getMainLooper()).post {
            // If the subscriber cancelled before the post ran, no scrapper is made and the ref
            // stays null.
            if (emitter.isCancelled) return@post
            val scrapper = WebViewScrapper(parser.watchResources)
            scrapperRef.element = scrapper
            scrapper.scrap(repository.context, url, parser) { result, finalUrl, _, finished ->
                if (result.isNotEmpty() && !emitter.isCancelled) emitter.onNext(Pair(result, finalUrl))
                // Only the first finished signal completes the emitter; later ones find completed
                // already set.
                if (finished && !completed.element) {
                    completed.element = true
                    emitter.onComplete()
                }
            }
        }
    }
}
