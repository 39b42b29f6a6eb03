/*
 * Gson fills these fields from a script's JSON report and keeps each default when its key is
 * missing. The HLS lookup sets them by hand.
 */
package com.code.data.model.webview

/**
 * One media item found behind a link: what a parser script reports as JSON, or what the HLS
 * lookup builds from a playlist. A master playlist holds its quality variants in [children].
 */
class WebViewResult {
    var video: Boolean = false
    var liveStream: Boolean = false
    var masterPlaylist: Boolean = false
    var resolutionVariants: Boolean = false
    /**
     * Starts true, so a report without this key counts as downloadable.
     */
    var regionDownloadable: Boolean = true
    var url: String? = null
    var title: String? = null
    var parentTitle: String? = null
    var resolution: String? = null
    var mediaUrl: String? = null
    var thumb: String? = null
    var bandwidth: Long = 0
    var width: Int = 0
    var height: Int = 0
    var duration: Long = 0
    @Transient
    var error: Throwable? = null
    var children: List<WebViewResult> = ArrayList()
}
