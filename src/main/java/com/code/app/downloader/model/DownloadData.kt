/*
 * Plain mutable holder of a download request, open so DownloadUpdate can extend it with live
 * state. Most fields are optional and default to null or 0, while url and filePath default to
 * empty strings. PrepareDownloadTask reads fileName, filePath, folderPath, mimeType and the header
 * fields to pick the target and build the request.
 */
package com.code.app.downloader.model

/** What the user asked to download: the source and where it goes. */
open class DownloadData {
    var url: String = ""
    var title: String? = null
    var thumbnailUrl: String? = null
    var pageUrl: String? = null
    var fileSize: Long = 0L
    var duration: Long = 0L
    var folderPath: String? = null
    var format: String? = null
    var displayName: String? = null
    /**
     * Extra request headers; the userAgent and referer fields override entries of the same name.
     */
    var headers: Map<String, String>? = null
    var userAgent: String? = null
    var referer: String? = null
    var quality: String? = null
    var resolution: String? = null
    var source: String? = null
    var bitrate: Long = 0L
    var groupId: String? = null
    var extension: String? = null
    /** Full target path (folder + file name). */
    var filePath: String = ""
    var fileName: String? = null
    var mimeType: String? = null
}
