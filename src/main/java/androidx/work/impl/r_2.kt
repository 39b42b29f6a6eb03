package androidx.work.impl

import android.net.Uri
import android.webkit.MimeTypeMap
import com.code.domain.app.model.MediaFile
import media.MediaType
import java.io.File

/**
 * The app's factory of viewer items for finished downloads (the shrinker placed it under this
 * name): a [MediaFile] for the file at [uri] / [path], typed from its extension.
 */
object r_2 {
    @JvmStatic
    fun f(uri: String?, path: String?): MediaFile {
        val location = path?.takeIf { it.isNotEmpty() } ?: uri?.let { Uri.parse(it).path } ?: ""
        val file = File(location)
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
        return MediaFile().apply {
            type = MediaType.of(mimeType)
            name = file.name
            this.uri = uri?.takeIf { it.isNotEmpty() }
            this.path = path
        }
    }
}
