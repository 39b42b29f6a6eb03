/*
 * scan hands a path to the system media scanner without waiting for it. contentUri later looks the
 * file up in the media store by its absolute path.
 */
package scan

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.provider.MediaStore
import java.io.File

/** Adds downloaded files to the media store so that galleries and other apps see them. */
object MediaScanner {
    @JvmStatic
    fun scan(context: Context, path: String) {
        // Passes the application context so the scan holds no activity. With no callback, the
        // caller is never told when the scan finishes.
        MediaScannerConnection.scanFile(context.applicationContext, arrayOf(path), null, null)
    }

    /** The media-store uri of a scanned file, or null when the store does not hold it yet. */
    @JvmStatic
    fun contentUri(context: Context, path: String): Uri? {
        val files = MediaStore.Files.getContentUri("external")
        return runCatching {
            context.contentResolver.query(
                files, arrayOf(MediaStore.MediaColumns._ID), MediaStore.MediaColumns.DATA + "=?",
                arrayOf(File(path).absolutePath), null
            )?.use { cursor ->
                if (cursor.moveToFirst()) Uri.withAppendedPath(files, cursor.getLong(0).toString()) else null
            }
        }.getOrNull()
    }
}
