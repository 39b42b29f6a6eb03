/*
 * Maps each result to a MediaFile through MainScheduler.toMediaFile. An HLS result is first
 * resolved by HlsPlaylistParser on the calling thread. The resulting file list is then collapsed
 * into one file.
 */
package app.data.mapper

import android.content.Context
import app.data.scraping.HlsPlaylistParser
import app.scheduler.MainScheduler
import com.code.data.model.webview.WebViewResult
import com.code.data.scrapper.ContentParser
import com.code.domain.app.model.MediaFile

/**
 * Maps the results of one lookup to one MediaFile. An HLS result (.m3u8) is fetched first so its
 * quality variants become the children; several results become the children of one file.
 */
class WebViewResultMapper {
    fun map(context: Context, results: List<WebViewResult>): MediaFile {
        val files = results.map { result ->
            val url = result.url
            // The query is cut off before the extension check. A URL ending in /v.m3u8?t=1 is
            // resolved, and one ending in .mp4 is not. Results marked masterPlaylist are not
            // resolved again.
            val resolved = if (url != null && !result.masterPlaylist && url.substringBefore('?').endsWith(".m3u8")) {
                HlsPlaylistParser.resolveVideo(context, url, result, ContentParser(), true)
            } else {
                result
            }
            MainScheduler.toMediaFile(resolved)
        }
        // Exactly one file is returned as it is. Several files give a new wrapper titled after the
        // first. An empty list gives a wrapper with a null title and no children.
        if (files.size == 1) return files[0]
        return MediaFile().apply {
            title = files.firstOrNull()?.title
            children = files
        }
    }
}
