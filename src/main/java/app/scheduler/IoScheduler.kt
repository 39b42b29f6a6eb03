/*
 * Converts Instagram post nodes into MediaFile records.
 */
package app.scheduler

import com.code.data.model.instagram.InstagramResponse
import com.code.domain.app.model.MediaFile
import media.MediaType

/** Maps an Instagram post node (or a carousel item with its [parent] post) to a MediaFile. */
object IoScheduler {
    @JvmStatic
    fun toMediaFile(node: InstagramResponse.ShortCodeMedia, parent: InstagramResponse.ShortCodeMedia?): MediaFile =
        MediaFile().apply {
            // For a carousel item the owner name and page link come from the parent post, the
            // media fields from the item itself.
            val post = parent ?: node
            type = if (node.isVideo) MediaType.VIDEO else MediaType.IMAGE
            isVideo = node.isVideo
            url = if (node.isVideo) node.videoUrl else node.displayUrl
            // Example: owner alice, shortcode abc and a video give alice_abc.mp4; without an owner
            // the name starts with instagram, without a shortcode the id is used.
            name = "${post.owner?.username ?: "instagram"}_${node.shortcode ?: node.id}" + if (node.isVideo) ".mp4" else ".jpg"
            title = name
            pageUrl = post.shortcode?.let { "https://www.instagram.com/p/$it/" }
            thumbnail = node.displayUrl
            // Missing dimensions give 0 for width and height.
            width = node.dimensions?.width ?: 0
            height = node.dimensions?.height ?: 0
            // Multiplied by 1000 and truncated, e.g. 12.5 gives 12500.
            duration = (node.videoDuration * 1000).toLong()
        }
}
