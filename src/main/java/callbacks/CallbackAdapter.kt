/*
 * Runs toFileInfo only when kind is 3 and the result is an HlsPlaylist, then forwards the pair to
 * target.
 */
package callbacks

import com.code.app.downloader.model.FileInfo
import playlist.HlsPlaylist

/**
 * Two-value result callback ([result], [error]) that adapts a result before passing it to
 * [target]: kind 3 turns an HLS playlist into the [FileInfo] of the stream (its variants as
 * quality choices); kind 2 and the others pass the pair on unchanged.
 */
class CallbackAdapter(private val target: Any?, private val kind: Int) : (Any?, Any?) -> Any? {
    /**
     * A null target makes invoke return null; otherwise it returns whatever target returns.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(result: Any?, error: Any?): Any? {
        val value = if (kind == 3 && result is HlsPlaylist) toFileInfo(result) else result
        return (target as ((Any?, Any?) -> Any?)?)?.invoke(value, error)
    }

    private fun toFileInfo(playlist: HlsPlaylist): FileInfo {
        val info = FileInfo()
        info.isFetched = true
        info.isVideo = true
        info.mimeType = "application/x-mpegURL"
        info.extension = "mp4"
        // Only a master playlist offers quality choices; any other playlist gets a duration
        // instead.
        info.isQualitySelectable = playlist.isMaster
        if (playlist.isMaster) {
            // Variants are sorted highest bandwidth first, so formats[0] is the highest.
            info.formats = playlist.variants.sortedByDescending { it.bandwidth }.map { variant ->
                FileInfo().also {
                    it.url = variant.url
                    it.isFetched = true
                    it.isVideo = true
                    it.bitrate = variant.bandwidth
                    it.mimeType = "application/x-mpegURL"
                    it.extension = "mp4"
                    // E.g. resolution 1280x720 gives dimensions 1280 by 720 and label 720p; a
                    // non-numeric part becomes 0 in the dimensions but stays in the label.
                    val size = variant.resolution?.split('x')
                    if (size != null && size.size == 2) {
                        it.dimensions = FileInfo.Dimensions(size[0].toIntOrNull() ?: 0, size[1].toIntOrNull() ?: 0)
                        it.qualityLabel = "${size[1]}p"
                    } else {
                        // Without a usable resolution, bandwidth 2500000 gives "2500 kbps" by
                        // integer division.
                        it.qualityLabel = "${variant.bandwidth / 1000} kbps"
                    }
                }
            }.toMutableList()
        } else {
            info.duration = (playlist.keys.sum() * 1000).toLong()
        }
        return info
    }
}
