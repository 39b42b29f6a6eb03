package handle

import android.content.Context
import android.net.Uri

/** A file reached through a Uri, a plain file Uri or a storage-access document alike. */
class UniversalStorageFile(val context: Context, val uri: Uri)
