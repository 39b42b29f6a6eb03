package media

import android.net.Uri

/** One item of a PlayerManager queue: the stream's Uri and its MIME type (picks the source kind). */
class MediaData(val uri: Uri, val mimeType: String?) {
    /** The Uri the player opens. */
    fun playbackUri(): Uri? = uri
}
