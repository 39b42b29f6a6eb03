/*
 * Resolves a link that is itself the media into a MediaFile: HlsPlaylistParser resolves the url
 * with the held context and a fresh ContentParser, then MainScheduler.toMediaFile converts the
 * result.
 */
package app.di

import android.content.Context
import app.data.scraping.HlsPlaylistParser
import app.jobs.Scheduler
import app.scheduler.MainScheduler
import app.sites.SiteDownloader
import app.thread.PostExecutionThread
import com.code.data.scrapper.ContentParser
import com.code.domain.app.model.MediaFile
import io.reactivex.rxjava3.core.Flowable

/**
 * The lookup of a link that is itself the media: a plain file, or an HLS playlist whose quality
 * variants become the choices (HlsPlaylistParser).
 */
class DownloadItem(
    val context: Context,
    scheduler: Scheduler,
    postExecutionThread: PostExecutionThread,
) : SiteDownloader(scheduler, postExecutionThread) {
    override fun buildFlowable(url: String): Flowable<MediaFile> = Flowable.fromCallable {
        // fromCallable waits to do the work until the Flowable is subscribed, and hands any thrown
        // exception to subscribers as an error.
        MainScheduler.toMediaFile(HlsPlaylistParser.resolveVideo(context, url, null, ContentParser(), false))
    }
}
