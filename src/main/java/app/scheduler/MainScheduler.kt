/*
 * Copies a WebView scrape result field by field into a MediaFile.
 */
package app.scheduler

import com.code.data.model.webview.WebViewResult
import com.code.domain.app.model.MediaFile
import media.MediaType

/** Maps a scraped or playlist result, with its variants, to the MediaFile the lookup shows. */
object MainScheduler {
    @JvmStatic
    fun toMediaFile(result: WebViewResult): MediaFile = MediaFile().apply {
        type = if (result.video) MediaType.VIDEO else MediaType.IMAGE
        isVideo = result.video
        isLiveStream = result.liveStream
        isMasterFile = result.masterPlaylist
        url = result.url
        // The result's title serves as both the file name and the display title.
        name = result.title
        title = result.title
        thumbnail = result.thumb
        resolution = result.resolution
        width = result.width
        height = result.height
        bandwidth = result.bandwidth
        duration = result.duration
        error = result.error
        // Children are mapped recursively, so variants nested at any depth are kept; with no
        // children the MediaFile's own default stays.
        if (result.children.isNotEmpty()) children = result.children.map { toMediaFile(it) }
    }
}
