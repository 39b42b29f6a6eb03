/*
 * A flatMap step over parser reports. Each list of results becomes a stream of at most one
 * MediaFile, built by the repository's webViewResultMapper on the repository's scheduler.
 */
package app.callbacks

import app.data.scraping.ContentRepository
import com.code.data.model.webview.WebViewResult
import com.code.domain.app.model.MediaFile
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.functions.Function
import org.reactivestreams.Publisher

/**
 * Turns the results of one parser report into the found media, off the main thread (an HLS result
 * is fetched to read its variants). A report with no result gives nothing.
 */
class RepositoryMapFunction(private val repository: ContentRepository) :
    Function<List<WebViewResult>, Publisher<MediaFile>> {
    override fun apply(results: List<WebViewResult>): Publisher<MediaFile> {
        // An empty list completes at once, without calling the mapper.
        if (results.isEmpty()) return Flowable.empty()
        // fromCallable delays the mapping, which may fetch playlists, until subscription, and
        // subscribeOn moves it onto the scheduler.
        return Flowable.fromCallable { repository.webViewResultMapper.map(repository.context, results) }
            .subscribeOn(repository.scheduler)
    }
}
