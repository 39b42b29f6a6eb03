/*
 * Supplies the fallback direct-link lookup to the dependency graph from a context and the two
 * schedulers.
 */
package app.items

import android.content.Context
import app.di.DownloadItem
import app.inject.ValueProvider
import app.jobs.Scheduler
import app.thread.PostExecutionThread

/** Builds the direct-link lookup the site registry falls back on. */
class DownloadItemProvider(
    private val context: Context,
    private val scheduler: Scheduler,
    private val postExecutionThread: PostExecutionThread,
) : ValueProvider<DownloadItem> {
    /**
     * A new DownloadItem is built on every get; nothing is cached here.
     */
    override fun get(): DownloadItem = DownloadItem(context, scheduler, postExecutionThread)
}
