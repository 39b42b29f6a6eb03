/*
 * Keeps a table from storage-provider volume ids to mounted root paths and builds access requests
 * for paths. The table is built from the primary external storage and the app's external files
 * folders. StoragePaths reads it to turn provider Uris into paths and back, and volumePath
 * rebuilds it lazily when an id is missing.
 */
package storage

import access.StorageRequest
import android.content.Context
import android.os.Environment
import java.io.File

/** Storage volumes by provider id ("primary" or the volume uuid) and the access entry of a path. */
object StorageAccess {
    const val PRIMARY = "primary"
    const val AUTHORITY = "com.android.externalstorage.documents"

    /**
     * The table is filled in a local map and then swapped in whole, and the field is volatile, so
     * readers on other threads see either the old table or the new one, never a half-built one.
     */
    @Volatile
    var volumes: Map<String, String> = emptyMap()
        private set

    /** The access entry that covers [path], with its granted tree if there is one. */
    fun forPath(context: Context, path: String): StorageRequest =
        StorageRequest(10002, context.applicationContext, path).apply { refreshPermission() }

    /**
     * Rebuilds the volume table: the primary external storage, plus each other volume found
     * through the app's external files folders ("<root>/Android/data/<pkg>/files").
     */
    fun refreshVolumes(context: Context) {
        val found = LinkedHashMap<String, String>()
        found[PRIMARY] = StoragePaths.normalizePath(Environment.getExternalStorageDirectory().absolutePath)
        val dirs = try {
            context.getExternalFilesDirs(null)
        } catch (e: Throwable) {
            emptyArray<File?>()
        }
        for (dir in dirs) {
            val path = dir?.absolutePath ?: continue
            val index = path.indexOf("/Android/data/")
            // An index of 0 or -1 means there is no root before the marker, or no marker at all.
            if (index <= 0) continue
            val root = StoragePaths.normalizePath(path.substring(0, index))
            if (root != found[PRIMARY]) {
                // Other volumes are keyed by the last segment of their root, e.g.
                // /storage/ABCD-1234 gives ABCD-1234.
                found[File(root).name] = root
            }
        }
        volumes = found
    }

    /** The root path of a volume id, or null when no such volume is mounted. */
    fun volumePath(context: Context, volumeId: String): String? {
        // A miss rebuilds the table once, so a newly mounted volume is found; an id that is still
        // unknown returns null.
        if (volumes.isEmpty() || volumeId !in volumes) {
            refreshVolumes(context)
        }
        return volumes[volumeId]
    }
}
