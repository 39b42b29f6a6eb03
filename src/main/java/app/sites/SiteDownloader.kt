/*
 * A base for per-site lookups: subclasses supply buildFlowable, and lookup wraps it so it is built
 * anew per subscription, keeps only the first MediaFile, and turns an empty result into an
 * ExtractionException.
 */
package app.sites

import app.jobs.Scheduler
import app.thread.PostExecutionThread
import com.code.domain.app.model.MediaFile
import io.reactivex.rxjava3.core.Flowable
import parse.ExtractionException

/**
 * The lookup use case of one kind of link: runs its lookup on the worker scheduler. Results reach
 * the main thread through the caller's subscription ([postExecutionThread] is not used here).
 */
abstract class SiteDownloader(
    private val scheduler: Scheduler,
    @Suppress("UNUSED_PARAMETER") postExecutionThread: PostExecutionThread,
) {
    /**
     * Because of defer and subscribeOn, this runs on the worker scheduler at subscription time,
     * not when lookup is called.
     */
    protected abstract fun buildFlowable(url: String): Flowable<MediaFile>

    /** The first media found behind [url], looked up on the worker scheduler. */
    fun lookup(url: String): Flowable<MediaFile> = Flowable.defer { buildFlowable(url) }
        .take(1)
        .switchIfEmpty(Flowable.error { ExtractionException("No media found at $url") })
        .subscribeOn(scheduler.scheduler)

    /** Nothing to release: each lookup's subscriber owns and disposes its subscription. */
    fun release() {}
}
