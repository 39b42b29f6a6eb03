package app.sites

import app.jobs.Scheduler
import app.thread.PostExecutionThread
import callbacks.BiCallback
import com.code.domain.app.model.MediaFile
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import parse.ExtractionException

/**
 * The lookup use case of one kind of link: runs its lookup on the worker scheduler and gives the
 * first media found, or the error, to the callback (MediaFile?, Throwable?) on the main thread.
 * A new [execute] or [release] drops the running lookup.
 */
abstract class SiteDownloader(
    private val scheduler: Scheduler,
    private val postExecutionThread: PostExecutionThread,
) {
    private var disposable: Disposable? = null

    protected abstract fun buildFlowable(url: String): Flowable<MediaFile>

    /** The first media found behind [url], looked up on the worker scheduler. */
    fun lookup(url: String): Flowable<MediaFile> = Flowable.defer { buildFlowable(url) }
        .take(1)
        .switchIfEmpty(Flowable.error { ExtractionException("No media found at $url") })
        .subscribeOn(scheduler.scheduler)

    fun execute(url: String, callback: BiCallback) {
        release()
        disposable = lookup(url)
            .observeOn(postExecutionThread.scheduler)
            .subscribe({ callback(it, null) }, { callback(null, it) })
    }

    fun release() {
        disposable?.dispose()
        disposable = null
    }
}
