package track

import android.net.Uri

/** One audio file queued in the app's audio player. [cover] is a path to the artwork, if any. */
data class AudioTrack(
    val id: Int,
    val title: String,
    val uri: Uri,
    val mimeType: String,
    val cover: String?,
)
