/*
 * Builds the manager's download list on demand; run is the only entry point. Each engine or HLS
 * row is matched by id to the manager's existing update, so repeated queries reuse the same
 * objects and only unknown rows are converted and added to downloadQueue. The summary always
 * covers all rows, not just the filtered page. ReloadCallback and RefreshCallback are small
 * follow-ups that query again or drop the summary notification.
 */
package com.code.app.downloader.manager

import app.download.hls.DownloadInfo
import app.download.task.EventListener
import app.util.Action
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadSummary
import com.code.app.downloader.model.DownloadUpdate
import com.code.app.downloader.model.SortOrder
import notifications.NotificationsHelper

/**
 * The manager's download query: merges the engine's table and the HLS rows ([run]) into the
 * manager's updates (downloads restored after a restart join its queue), filters them by
 * [status] (UNKNOWN = all), sorts them by creation time, and passes the page
 * [offset]..[offset]+[limit] with the summary of all of them to [lambda]. With [notify] the
 * summary notification is refreshed.
 */
class QueryResultTask(
    private val manager: DownloadManager2,
    private val lambda: ((Any?, Any?) -> Unit)?,
    private val notify: Boolean,
    private val sortOrder: SortOrder,
    private val offset: Int,
    private val limit: Int,
    private val status: DownloadStatus,
    private val sortColumn: Int
) {
    fun run(hlsRecords: List<DownloadInfo>) {
        val all = ArrayList<DownloadUpdate>()
        for (info in manager.getFetch().queryHandler.getDownloads()) {
            // Reusing the existing update keeps the live state, such as speed, ETA and error, that
            // listeners put on it.
            all.add(manager.findUpdate(info.id) ?: EventListener.toUpdate(info).also { manager.downloadQueue.add(it) })
        }
        for (record in hlsRecords) {
            all.add(manager.findUpdate(record.uid) ?: HlsQueueListener.toUpdate(record).also { manager.downloadQueue.add(it) })
        }
        val filtered = if (status == DownloadStatus.UNKNOWN) all else all.filter { it.status == status }
        // CREATED_ASC and ASC sort oldest first; every other order sorts newest first.
        val sorted = if (sortOrder == SortOrder.CREATED_ASC || sortOrder == SortOrder.ASC) {
            filtered.sortedBy { it.createdAt }
        } else {
            filtered.sortedByDescending { it.createdAt }
        }
        // A negative offset or limit counts as 0. For example, 25 rows with offset 20 and limit 10
        // give rows 20 to 24.
        val page = ArrayList(sorted.drop(maxOf(0, offset)).take(maxOf(0, limit)))
        val summary = manager.getSummary(all)
        if (notify) {
            // Active means queued, started, connecting, downloading or paused; with none active,
            // the summary notification is cancelled instead of shown.
            val active = all.filter { it.isInProgress }
            if (active.isEmpty()) {
                NotificationsHelper(manager.context).cancel(SUMMARY_ID)
            } else {
                manager.notifier.showSummaryNotification(manager.context, manager.config, all)
            }
        }
        lambda?.invoke(page, summary)
    }

    companion object {
        const val SUMMARY_ID = 3495
    }
}

/** Kind 2: after the engine's rows were read again (new config), the manager's list is refreshed. */
class ReloadCallback(private val manager: DownloadManager2, private val kind: Int) : Action {
    override fun call(result: Any?) {
        // Asks for every row (offset 0, limit Int.MAX_VALUE), refreshing the notification only
        // when the config shows notifications.
        manager.queryDownloads(manager.config.showNotification, 0, Int.MAX_VALUE)
    }
}

/**
 * After a download completed (kind 0) or left the list (kind 1): once nothing is queued or
 * running any more, the summary notification goes.
 */
class RefreshCallback(private val manager: DownloadManager2, private val kind: Int) : (Any?, Any?) -> Unit {
    override fun invoke(list: Any?, summary: Any?) {
        // A null summary leaves the notification as it is.
        val counts = summary as DownloadSummary? ?: return
        // Paused downloads are not counted here, so the notification goes even while some are
        // paused.
        if (counts.downloading == 0 && counts.queued == 0) {
            NotificationsHelper(manager.context).cancel(QueryResultTask.SUMMARY_ID)
        }
    }
}
