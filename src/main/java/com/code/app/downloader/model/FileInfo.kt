package com.code.app.downloader.model

/**
 * One file found behind a link, as listed in the download sheet: its name, size, dimensions,
 * quality choices (formats), trim range and the fetch error if any. A group holds child [files].
 */
class FileInfo {
    var url: String = ""
    /** Direct link of the media (copied by "copy direct link"); the url when not set. */
    var directLink: String? = null
        get() = field ?: url.ifEmpty { null }
    var path: String? = null
    var source: String? = null
    var title: String? = null
    var fileName: String = ""
    var extension: String? = null
    var mimeType: String? = null
    var thumbnailUrl: String? = null
    var fileSize: Long = 0L
    var sizeValue: Long = 0L
    var widthValue: Long = 0L
    var heightValue: Long = 0L
    var dimensions: Dimensions? = null
    var qualityLabel: String? = null
    var duration: Long = 0L
    var bitrate: Long = 0L
    var headers: Map<String, String>? = null

    var isFetched: Boolean = false
    var isSelected: Boolean = true
    var showDetails: Boolean = false
    var isVideo: Boolean = false
    var isAudio: Boolean = false
    var isFolder: Boolean = false
    var isBlocked: Boolean = false
    var isInvalid: Boolean = false
    var isIconOnly: Boolean = false
    var isBadgeEnabled: Boolean = false
    var badgeText: String? = null
    var isQualitySelectable: Boolean = false

    /** Quality choices (e.g. HLS variants); [selectedFormatIndex] is the chosen one. */
    var formats: MutableList<FileInfo>? = null
    var selectedFormatIndex: Int = 0

    /** Child files of a group (a post with several media). */
    var files: MutableList<FileInfo>? = null
    var selectedIndex: Int = 0

    var isTrimEnabled: Boolean = false
    var trimStart: Long = 0L
    var trimEnd: Long = 0L

    var error: Throwable? = null
    var errorMessage: String? = null
    var errorHint: String? = null

    val qualities: List<FileInfo>?
        get() = formats

    var selectedQuality: Int
        get() = selectedFormatIndex
        set(value) { selectedFormatIndex = value }

    val hasQualityOptions: Boolean
        get() = !formats.isNullOrEmpty()

    fun isGroup(): Boolean = !files.isNullOrEmpty()

    val isMp4: Boolean
        get() = extension.equals("mp4", true) || mimeType == "video/mp4" ||
                fileName.endsWith(".mp4", true)

    /** Stamps the looked-up url on this file (and on its formats that have none). */
    fun applyUrl(url: String) {
        if (this.url.isEmpty()) this.url = url
        if (source == null) source = url
        formats?.forEach { if (it.url.isEmpty()) it.url = url }
    }

    /** Width and height of a picture or video; [label] reads "1920 x 1080". */
    class Dimensions(var width: Int = 0, var height: Int = 0) {
        val label: String
            get() = "$width x $height"
    }
}
