package com.code.domain.app.model

import media.MediaType

/**
 * One media file: a lookup result (the file behind a link, with its quality variants or the
 * items of a carousel in [children]) or a finished download shown in the viewer.
 */
class MediaFile {
    var type: MediaType = MediaType.OTHER
    var name: String? = null
    var title: String? = null
    /** The link of the page the file was found on. */
    var pageUrl: String? = null
    /** The direct link of the media. */
    var url: String? = null
    /** The finished file: its content Uri, else null. */
    var uri: String? = null
    /** The finished file: its path on the device. */
    var path: String? = null
    var thumbnail: String? = null
    var resolution: String? = null
    var width: Int = 0
    var height: Int = 0
    var bandwidth: Long = 0
    /** Duration in milliseconds. */
    var duration: Long = 0
    var isVideo: Boolean = false
    var isLiveStream: Boolean = false
    /** True for an HLS master playlist, whose [children] are its quality variants. */
    var isMasterFile: Boolean = false
    var children: List<MediaFile>? = null
    @Transient
    var error: Throwable? = null
}
