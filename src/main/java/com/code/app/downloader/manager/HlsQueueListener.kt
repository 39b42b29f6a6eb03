/*
 * Receives the HLS queue's events, keyed by id, and applies them to the manager's DownloadUpdate
 * objects. Every event first resolves the update through update(id). That uses the manager's own
 * entry if there is one; otherwise it builds one from the HLS store row and adds it to
 * downloadQueue, so rows restored after a restart still reach observers. Status events clear speed
 * and ETA, progress events compute them, and after each report startPending runs when
 * notifications are on. Completion and removal go to the manager's shared handlers.
 */
package com.code.app.downloader.manager

import app.download.hls.DownloadInfo
import app.jobs.JobHooks
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadUpdate

/** Turns the HLS queue's events into [DownloadUpdate]s for [manager]'s observers and notifications. */
class HlsQueueListener(@JvmField val manager: DownloadManager2) {

    /**
     * The manager's queue is looked up first, then the HLS store; an id found in neither turns
     * every event into a no-op.
     */
    private fun update(id: Int): DownloadUpdate? = manager.findUpdate(id)
        ?: manager.getHlsManager().store.get(id)?.let { toUpdate(it).also { update -> manager.downloadQueue.add(update) } }

    private fun report(id: Int, status: DownloadStatus) {
        val update = update(id) ?: return
        // Speed and ETA only mean something while bytes flow, so every plain status report clears
        // them to -1 (unknown).
        update.speed = -1L
        update.eta = -1L
        DownloadManager2.notifyListeners(manager, status, update)
        if (manager.config.showNotification) manager.startPending()
    }

    fun onQueued(id: Int) {
        report(id, DownloadStatus.QUEUED)
        JobHooks.downloadsActive(manager.context)
    }

    fun onStarted(id: Int) {
        report(id, DownloadStatus.STARTED)
        JobHooks.downloadsActive(manager.context)
    }

    fun onProgress(id: Int, progress: Float, speed: Long, downloadedBytes: Long, totalBytes: Long) {
        val update = update(id) ?: return
        update.downloadedBytes = downloadedBytes
        update.totalBytes = totalBytes
        update.speed = speed
        // ETA in milliseconds is bytes left times 1000 divided by bytes per second. For example,
        // total 10_000_000, downloaded 4_000_000 and speed 2_000_000 give 3000. A zero speed, or
        // nothing left to load, gives -1.
        update.eta = if (speed > 0L && totalBytes > downloadedBytes) (totalBytes - downloadedBytes) * 1000 / speed else -1L
        DownloadManager2.notifyListeners(manager, DownloadStatus.DOWNLOADING, update)
        if (manager.config.showNotification) manager.startPending()
    }

    fun onPaused(id: Int) = report(id, DownloadStatus.PAUSED)

    fun onCompleted(id: Int) {
        val update = update(id) ?: return
        // The final byte counts are taken from the store row rather than from the last progress
        // event.
        manager.getHlsManager().store.get(id)?.let {
            update.downloadedBytes = it.downloadedBytes
            update.totalBytes = it.totalSize
        }
        DownloadManager2.handleCompleted(manager, update)
    }

    fun onError(error: Exception, id: Int) {
        val update = update(id) ?: return
        update.error = error
        DownloadManager2.notifyListeners(manager, DownloadStatus.ERROR, update)
        if (manager.config.showNotification) manager.startPending()
        manager.notifier.showFailedNotification(manager.context, manager.config, update)
    }

    /**
     * Delete and remove share removeDownload and differ only in the status passed to it.
     */
    fun onDeleted(id: Int) = DownloadManager2.removeDownload(manager, id, DownloadStatus.DELETED)

    fun onRemoved(id: Int) = DownloadManager2.removeDownload(manager, id, DownloadStatus.REMOVED)

    companion object {
        /** A manager update for an HLS row, e.g. one restored after a restart. */
        @JvmStatic
        fun toUpdate(record: DownloadInfo): DownloadUpdate {
            val update = DownloadUpdate()
            update.id = record.uid
            update.url = record.url ?: ""
            update.pageUrl = record.origUrl
            update.title = record.title
            update.displayName = record.title
            update.filePath = record.file ?: ""
            // The file name is the text after the last '/'; a path without '/' is used whole.
            update.fileName = record.file?.substringAfterLast('/')
            update.thumbnailUrl = record.thumbnail
            update.groupId = record.groupUid
            update.mimeType = record.mimeType
            update.createdAt = record.createdAt
            update.downloadedBytes = record.downloadedBytes
            update.totalBytes = record.totalSize
            // A missing bandwidth becomes 0, meaning no known bitrate.
            update.bitrate = record.bandwidth ?: 0L
            // A missing or unrecognised status string gives UNKNOWN instead of letting valueOf
            // throw.
            update.status = runCatching { DownloadStatus.valueOf(record.status ?: "") }.getOrDefault(DownloadStatus.UNKNOWN)
            return update
        }
    }
}
