/*
 * The error function of a scrape stream. On the first failure it resolves the link's redirect
 * target on the repository's scheduler and scrapes that target. Mode 0 retries through
 * scrapByWebView and any other mode through scrapByRequest, with true as the last argument.
 */
package app.data.scraping

import com.code.data.scrapper.ContentParser
import com.code.domain.app.model.ContentSelector
import com.code.domain.app.model.MediaFile
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import org.reactivestreams.Publisher

/**
 * A failed first scrape is tried once more on the link's redirect target (a short link such as
 * pin.it leads to the page that holds the media), by the same path: [mode] 0 downloads the page
 * first, 1 loads it in the WebView. A failed retry, or a link that does not redirect, keeps the
 * first error.
 */
class ContentResultHandler(
    private val isRetry: Boolean,
    private val repository: ContentRepository,
    private val url: String,
    private val selector: ContentSelector,
    private val parser: ContentParser,
    private val mode: Int,
) : Function<Throwable, Publisher<MediaFile>> {
    override fun apply(error: Throwable): Publisher<MediaFile> {
        // A handler built for a retry passes the error on unchanged, so it never resolves the link
        // again.
        if (isRetry) return Flowable.error(error)
        return Flowable.fromCallable { repository.resolveUrlWithRetry(url, selector, 0) }
            .subscribeOn(repository.scheduler)
            .onErrorResumeNext { Flowable.error(error) }
            .flatMap { resolved ->
                when {
                    // A link that resolves to the same string has no other page to try, so the
                    // first error ends the stream.
                    resolved == url -> Flowable.error(error)
                    mode == 0 -> repository.scrapByWebView(resolved, selector, parser, true)
                    else -> repository.scrapByRequest(resolved, selector, parser, true)
                }
            }
    }
}
