/*
 * A Flowable source. subscribe starts scrapper.scrap, and its callback feeds the emitter. hasData
 * and finished are refs supplied by the caller, so the caller can read them afterwards, and only
 * one finished signal takes effect.
 */
package app.data.scraping

import com.code.data.scrapper.ContentParser
import com.code.data.scrapper.webview.WebViewScrapper
import io.reactivex.rxjava3.core.FlowableEmitter
import io.reactivex.rxjava3.core.FlowableOnSubscribe
import parse.ExtractionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Loads the link in the scrapper's WebView and emits every non-empty parser report. When the page
 * is done the stream completes, or fails with [ExtractionException] if no report came.
 */
class ScrapeTask(
    private val scrapper: WebViewScrapper,
    private val dependencies: ScraperDependencies,
    private val input: String,
    private val parser: ContentParser,
    private val hasData: Ref.BooleanRef,
    private val finished: AtomicBoolean,
) : FlowableOnSubscribe<String> {
    override fun subscribe(emitter: FlowableEmitter<String>) {
        scrapper.scrap(dependencies.context, input, parser) { result, _, _, isFinished ->
            if (result.isNotEmpty() && !emitter.isCancelled) {
                // Only non-empty reports count, so a page whose reports are all empty ends with
                // ExtractionException.
                hasData.element = true
                emitter.onNext(result)
            }
            // compareAndSet lets exactly one finished signal end the stream, even if the scrapper
            // reports finished several times or from different threads.
            if (isFinished && finished.compareAndSet(false, true)) {
                // tryOnError does nothing once the subscriber has cancelled, so a late failure is
                // not sent to RxJava's global error handler.
                if (hasData.element) emitter.onComplete()
                else emitter.tryOnError(ExtractionException("No media found at $input"))
            }
        }
    }
}
