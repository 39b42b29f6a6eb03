/*
 * Adapts engine callbacks to one of two consumers, chosen by kind. Kind 0 fans each event out to
 * the coordinator's listeners; kind 1 turns it into a DownloadUpdate held by the manager. Every
 * kind-1 path goes through update, which finds or creates the manager's entry and copies the byte
 * counts. After that, report or a dedicated handler sets speed and eta and notifies. owner must
 * match kind, since the casts throw ClassCastException otherwise.
 */
package app.download.task

import app.downloader.query.RequestInfo
import app.jobs.JobHooks
import com.code.app.downloader.manager.DownloadManager2
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadUpdate
import engine.ListenerCoordinator
import enums.DownloadError
import fetch.FetchListener
import java.io.File

/**
 * Engine listener. Kind 0 ([owner] a [ListenerCoordinator]) passes each event on to every
 * registered listener; kind 1 ([owner] a [DownloadManager2]) turns the events into
 * [DownloadUpdate]s for the manager's observers and notifications (the summary only while the
 * settings allow notifications).
 */
class EventListener(private val owner: Any, private val kind: Int) : FetchListener {

    private fun each(block: (FetchListener) -> Unit) {
        for (listener in (owner as ListenerCoordinator).listeners) block(listener)
    }

    /** The manager's update for [info], created (and queued) when the manager does not know it yet. */
    private fun update(info: RequestInfo): DownloadUpdate {
        val manager = owner as DownloadManager2
        // The first event for an unknown id, such as a row restored after a restart, builds the
        // update from the row and queues it, so later events find it.
        val update = manager.findUpdate(info.id) ?: toUpdate(info).also { manager.downloadQueue.add(it) }
        update.downloadedBytes = info.writtenBytes
        update.totalBytes = info.totalBytes
        return update
    }

    private fun report(info: RequestInfo, status: DownloadStatus): DownloadUpdate {
        val manager = owner as DownloadManager2
        val update = update(info)
        // Any status other than DOWNLOADING clears speed and eta to -1, so a paused, queued or
        // failed row shows no stale rate.
        if (status != DownloadStatus.DOWNLOADING) {
            update.speed = -1L
            update.eta = -1L
        }
        DownloadManager2.notifyListeners(manager, status, update)
        if (manager.config.showNotification) manager.startPending()
        return update
    }

    override fun onAdded(download: RequestInfo) {
        if (kind == 0) return each { it.onAdded(download) }
        report(download, DownloadStatus.ADDED)
    }

    override fun onQueued(download: RequestInfo, waitingOnNetwork: Boolean) {
        if (kind == 0) return each { it.onQueued(download, waitingOnNetwork) }
        report(download, DownloadStatus.QUEUED)
        // Queued and started events also tell JobHooks that downloads are active; the other events
        // do not.
        JobHooks.downloadsActive((owner as DownloadManager2).context)
    }

    override fun onWaitingNetwork(download: RequestInfo) {
        if (kind == 0) return each { it.onWaitingNetwork(download) }
        report(download, DownloadStatus.QUEUED)
    }

    override fun onStarted(download: RequestInfo) {
        if (kind == 0) return each { it.onStarted(download) }
        report(download, DownloadStatus.STARTED)
        JobHooks.downloadsActive((owner as DownloadManager2).context)
    }

    override fun onProgress(download: RequestInfo, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
        if (kind == 0) return each { it.onProgress(download, etaInMilliSeconds, downloadedBytesPerSecond) }
        // The check compares the tick against the last update passed on. With totalBytes 1000 and
        // 123 bytes known (12%), a tick at 128 is still 12% and is dropped, while one at 130 is
        // 13% and goes through.
        val known = (owner as DownloadManager2).findUpdate(download.id)
        // "Show progress only when needed": a tick that leaves the whole percent of a known size as it was is not passed on.
        if (owner.config.essentialProgress && known?.status == DownloadStatus.DOWNLOADING && download.totalBytes > 0L &&
            known.downloadedBytes * 100 / download.totalBytes == download.writtenBytes * 100 / download.totalBytes) return
        // Unlike report, this path takes eta and speed from the tick itself.
        val update = update(download)
        update.eta = etaInMilliSeconds
        update.speed = downloadedBytesPerSecond
        DownloadManager2.notifyListeners(owner as DownloadManager2, DownloadStatus.DOWNLOADING, update)
        if (owner.config.showNotification) owner.startPending()
    }

    override fun onPaused(download: RequestInfo) {
        if (kind == 0) return each { it.onPaused(download) }
        report(download, DownloadStatus.PAUSED)
    }

    override fun onResumed(download: RequestInfo) {
        if (kind == 0) return each { it.onResumed(download) }
        // Resumed and waiting-on-network events are both shown as QUEUED.
        report(download, DownloadStatus.QUEUED)
    }

    override fun onCompleted(download: RequestInfo) {
        if (kind == 0) return each { it.onCompleted(download) }
        val manager = owner as DownloadManager2
        val update = update(download)
        // Completion skips report: speed becomes -1, eta 0, the final file path is set, and
        // handleCompleted does the notifying.
        update.speed = -1L
        update.eta = 0L
        update.filePath = DownloadManager2.getFilePath(download)
        DownloadManager2.handleCompleted(manager, update)
    }

    override fun onCancelled(download: RequestInfo) {
        if (kind == 0) return each { it.onCancelled(download) }
        report(download, DownloadStatus.CANCELLED)
    }

    override fun onRemoved(download: RequestInfo) {
        if (kind == 0) return each { it.onRemoved(download) }
        // Removal and deletion drop the manager's entry by id, with the matching status, instead
        // of reporting an update.
        DownloadManager2.removeDownload(owner as DownloadManager2, download.id, DownloadStatus.REMOVED)
    }

    override fun onDeleted(download: RequestInfo) {
        if (kind == 0) return each { it.onDeleted(download) }
        DownloadManager2.removeDownload(owner as DownloadManager2, download.id, DownloadStatus.DELETED)
    }

    override fun onError(download: RequestInfo, error: DownloadError, throwable: Throwable?) {
        if (kind == 0) return each { it.onError(download, error, throwable) }
        val manager = owner as DownloadManager2
        val update = update(download)
        // With no throwable, the error becomes an Exception named after the DownloadError, so a
        // failed update always carries an error.
        update.error = throwable ?: Exception(error.name)
        report(download, DownloadStatus.ERROR)
        manager.notifier.showFailedNotification(manager.context, manager.config, update)
    }

    companion object {
        /** A manager update for an engine row, e.g. a download restored from the table after a restart. */
        @JvmStatic
        fun toUpdate(info: RequestInfo): DownloadUpdate {
            // Absent or empty extras become null through ifEmpty, so a blank title also leaves
            // displayName null.
            val extras = info.extras
            val update = DownloadUpdate()
            update.id = info.id
            update.url = info.url ?: ""
            update.filePath = DownloadManager2.getFilePath(info)
            // fileName is the last path segment: "/dl/clip.mp4" gives "clip.mp4".
            update.fileName = File(update.filePath).name
            update.title = extras.getString("data_title").ifEmpty { null }
            update.displayName = update.title
            update.folderPath = extras.getString("data_file_folder_path").ifEmpty { null }
            update.thumbnailUrl = extras.getString("data_thumbnail").ifEmpty { null }
            update.pageUrl = extras.getString("data_page_url").ifEmpty { null }
            update.mimeType = extras.getString("data_mime_type").ifEmpty { null }
            update.groupId = extras.getString("data_group_id").ifEmpty { null }
            update.headers = info.headers
            update.createdAt = info.created
            update.downloadedBytes = info.writtenBytes
            update.totalBytes = info.totalBytes
            // The when covers every engine Status, so adding one breaks compilation here. FAILED
            // maps to ERROR and NONE to UNKNOWN.
            update.status = when (info.status) {
                enums.Status.QUEUED -> DownloadStatus.QUEUED
                enums.Status.DOWNLOADING -> DownloadStatus.DOWNLOADING
                enums.Status.PAUSED -> DownloadStatus.PAUSED
                enums.Status.COMPLETED -> DownloadStatus.COMPLETED
                enums.Status.CANCELLED -> DownloadStatus.CANCELLED
                enums.Status.FAILED -> DownloadStatus.ERROR
                enums.Status.REMOVED -> DownloadStatus.REMOVED
                enums.Status.DELETED -> DownloadStatus.DELETED
                enums.Status.ADDED -> DownloadStatus.ADDED
                enums.Status.NONE -> DownloadStatus.UNKNOWN
            }
            return update
        }
    }
}
