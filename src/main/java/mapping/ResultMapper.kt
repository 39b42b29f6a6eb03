/*
 * An RxJava function that maps one report's results to found media. It skips the work for an empty
 * report and otherwise maps on the io scheduler.
 */
package mapping

import app.data.mapper.WebViewResultMapper
import app.data.scraping.ScraperDependencies
import com.code.data.model.webview.WebViewResult
import com.code.domain.app.model.MediaFile
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.schedulers.Schedulers
import org.reactivestreams.Publisher

/** Turns one Instagram report's results into the found media, off the main thread. */
class ResultMapper(private val dependencies: ScraperDependencies) : Function<List<WebViewResult>, Publisher<MediaFile>> {
    override fun apply(results: List<WebViewResult>): Publisher<MediaFile> {
        // An empty list completes at once with no items and no mapping work.
        if (results.isEmpty()) return Flowable.empty()
        // fromCallable runs the mapping only at subscription, and subscribeOn moves that work to
        // an io thread.
        return Flowable.fromCallable { WebViewResultMapper().map(dependencies.context, results) }
            .subscribeOn(Schedulers.io())
    }
}
