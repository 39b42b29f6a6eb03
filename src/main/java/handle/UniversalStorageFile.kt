package handle

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.io.OutputStream

/** A file reached through a Uri, a plain file Uri or a storage-access document alike. */
class UniversalStorageFile(val context: Context, val uri: Uri) {
    fun openInputStream(): InputStream? = context.contentResolver.openInputStream(uri)

    fun openOutputStream(): OutputStream? = context.contentResolver.openOutputStream(uri)
}
