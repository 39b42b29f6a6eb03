/*
 * Adapts a ContentSource to the SiteDownloader contract: buildFlowable returns the repository's
 * fetchMedia stream for the url unchanged, while SiteDownloader supplies the scheduler and
 * post-execution thread.
 */
package app.di

import android.content.Context
import app.jobs.Scheduler
import app.sites.SiteDownloader
import app.thread.PostExecutionThread
import com.code.domain.app.model.MediaFile
import io.reactivex.rxjava3.core.Flowable
import source.ContentSource

/** The lookup of one site: its repository finds the media behind the link. */
class Source(
    val context: Context,
    scheduler: Scheduler,
    postExecutionThread: PostExecutionThread,
    private val repository: ContentSource,
) : SiteDownloader(scheduler, postExecutionThread) {
    override fun buildFlowable(url: String): Flowable<MediaFile> = repository.fetchMedia(url)
}
