package app.download.hls

/**
 * One row of the `hlsdownload` table: an HLS download with what is needed to resume it
 * (segments done, write position, bytes) and the media part of a split stream.
 */
data class DownloadInfo(
    var uid: Int = 0,
    var url: String? = null,
    var origUrl: String? = null,
    var title: String? = null,
    var file: String? = null,
    var thumbnail: String? = null,
    var groupUid: String? = null,
    var groupTitle: String? = null,
    var mimeType: String? = null,
    var isImage: Boolean = false,
    var isVideo: Boolean = true,
    var createdAt: Long = System.currentTimeMillis(),
    var metadata: String? = null,
    var downloadedBytes: Long = 0L,
    var totalSize: Long = 0L,
    /** A [com.code.app.downloader.model.DownloadStatus] name. */
    var status: String? = null,
    var totalSegments: Int = 0,
    var downloadedSegments: Int = -1,
    var downloadedSegmentsFilePos: Long = 0L,
    var regionLength: Long? = null,
    var regionStart: Long? = null,
    var regionEnd: Long? = null,
    var fileUri: String? = null,
    var bandwidth: Long? = null,
    var mediaUrl: String? = null,
    var type: Int = 0,
    var downloadParentId: Int = 0,
    var mediaDownloadedBytes: Long = 0L,
    var mediaTotalSize: Long = 0L,
    var mediaStatus: String? = null,
    var mediaTotalSegments: Int = 0,
    var mediaDownloadedSegments: Int = 0,
    var mediaDownloadedSegmentsFilePos: Long = 0L
)
