/*
 * Picks a media kind from a MIME type's prefix.
 */
package media

/** The kind of a media file, from its MIME type. */
enum class MediaType {
    VIDEO, IMAGE, AUDIO, OTHER;

    companion object {
        @JvmStatic
        fun of(mimeType: String?): MediaType = when {
            mimeType == null -> OTHER
            // The HLS playlist type counts as VIDEO.
            mimeType.startsWith("video/") || mimeType == "application/x-mpegURL" -> VIDEO
            mimeType.startsWith("image/") -> IMAGE
            // The checks are case-sensitive, so "Video/mp4" gives OTHER.
            mimeType.startsWith("audio/") -> AUDIO
            else -> OTHER
        }
    }
}
