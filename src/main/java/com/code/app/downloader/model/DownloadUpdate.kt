/*
 * Extends DownloadData with id, status, progress and error. One instance per download id lives in
 * the manager's downloadQueue, and listeners and callbacks change it in place; copy gives a
 * snapshot that later changes do not touch. The derived properties recompute progress, flags and
 * uris from the fields on every read, and the function forms repeat them for callers that use call
 * syntax.
 */
package com.code.app.downloader.model

import android.net.Uri
import java.io.File

/**
 * The live state of one download (plain file or HLS) as the manager hands it to its observers:
 * what was asked for, where it is written, its status, progress, speed and ETA.
 */
class DownloadUpdate : DownloadData() {
    var id: Int = 0
    var isNew: Boolean = false
    var error: Throwable? = null
    var status: DownloadStatus = DownloadStatus.UNKNOWN
    /**
     * -1 means the size is unknown, and progress then reports -1.
     */
    var totalBytes: Long = -1L
    var downloadedBytes: Long = 0L
    /** Bytes per second, -1 when unknown. */
    var speed: Long = -1L
    /** Milliseconds left, -1 when unknown. */
    var eta: Long = -1L
    var statusMessage: String? = null
    var coverPath: String? = null
    /**
     * Set when the object is made; QueryResultTask sorts by it, and updates rebuilt from stored
     * rows overwrite it with the stored time.
     */
    var createdAt: Long = System.currentTimeMillis()

    /** Done fraction 0..1, -1 while the total is unknown. */
    val progress: Float
        get() = if (totalBytes > 0L) downloadedBytes.toFloat() / totalBytes else -1f

    val isCompleted: Boolean
        get() = status == DownloadStatus.COMPLETED

    /**
     * Queued and paused count as in progress, so they keep the summary notification shown after a
     * query.
     */
    val isInProgress: Boolean
        get() = status == DownloadStatus.STARTED || status == DownloadStatus.CONNECTING ||
                status == DownloadStatus.DOWNLOADING || status == DownloadStatus.QUEUED ||
                status == DownloadStatus.PAUSED

    val isAudio: Boolean
        get() = mimeType?.startsWith("audio/") == true

    val errorMessage: String?
        get() = error?.message

    val thumbnail: String?
        get() = thumbnailUrl

    /** Folder the file is stored in. */
    val storagePath: String?
        get() = folderPath ?: File(filePath).parent

    /** The file as a uri string: a content uri as is, a plain path as a file uri, "" when none. */
    val fileUri: String
        get() = when {
            filePath.isEmpty() -> ""
            filePath.startsWith("content://") -> filePath
            else -> Uri.fromFile(File(filePath)).toString()
        }

    val uri: String
        get() = fileUri

    /** Id of the list item a notification tap focuses. */
    val itemId: String
        get() = id.toString()

    /** Same as [itemId]. */
    val uid: String
        get() = itemId

    val collectionId: String?
        get() = groupId

    // The call forms the notifier and the idle check use.
    fun status(): DownloadStatus = status
    fun downloadId(): Int = id
    fun downloadedBytes(): Long = downloadedBytes
    fun totalBytes(): Long = totalBytes
    fun errorMessage(): String? = errorMessage
    fun itemId(): String = itemId
    fun collectionId(): String? = collectionId

    /** True when the file is there; a content uri is taken as present. */
    fun hasFile(): Boolean = filePath.startsWith("content://") || File(filePath).exists()

    /** A snapshot of this state; the list compares it with the next update to see what changed. */
    fun copy(): DownloadUpdate = DownloadUpdate().also {
        it.id = id; it.url = url; it.title = title; it.thumbnailUrl = thumbnailUrl; it.pageUrl = pageUrl
        it.fileSize = fileSize; it.duration = duration; it.folderPath = folderPath; it.format = format
        it.displayName = displayName; it.headers = headers; it.userAgent = userAgent; it.referer = referer
        it.quality = quality; it.resolution = resolution; it.source = source; it.bitrate = bitrate
        it.groupId = groupId; it.extension = extension; it.isNew = isNew; it.error = error; it.fileName = fileName
        it.mimeType = mimeType; it.filePath = filePath; it.status = status; it.totalBytes = totalBytes
        it.downloadedBytes = downloadedBytes; it.speed = speed; it.eta = eta; it.statusMessage = statusMessage
        it.coverPath = coverPath; it.createdAt = createdAt
    }

    /**
     * Only sets the state; callers notify the listeners themselves, as PrepareDownloadTask does.
     */
    fun markFailed(throwable: Throwable) {
        error = throwable
        status = DownloadStatus.ERROR
    }

    override fun toString(): String = "DownloadUpdate(id=$id, status=$status, url=$url, filePath=$filePath)"
}
