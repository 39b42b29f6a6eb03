/*
 * Android storage helpers: the folders granted through the storage access framework, the app's own
 * folder on each mounted storage, and touching a file given as a path or a content Uri.
 */
package file

import android.content.Context
import android.content.UriPermission
import android.net.Uri
import java.io.File

object FileUtils {

    /** The folders the app has been granted through the storage access framework. */
    @JvmStatic
    fun permissions(context: Context): List<UriPermission> = context.contentResolver.persistedUriPermissions

    /** The paths of the app's folders on each external storage. */
    @JvmStatic
    fun externalPaths(context: Context): List<String> =
        context.getExternalFilesDirs(null).filterNotNull().map { it.absolutePath }

    /** Creates the file at [path] (a path or a content Uri) if missing, else marks it modified now. */
    @JvmStatic
    fun touch(context: Context, path: String) {
        // Opening in write-append mode writes no bytes, so existing content stays. A null stream
        // is skipped.
        if (path.startsWith("content://")) {
            context.contentResolver.openOutputStream(Uri.parse(path), "wa")?.close()
            return
        }
        val file = File(path)
        // createNewFile throws IOException when the parent folder is missing.
        if (!file.exists()) file.createNewFile() else file.setLastModified(System.currentTimeMillis())
    }
}
