/*
 * Converts between file-system paths and document Uris of the Android external-storage provider,
 * using the volume table kept by StorageAccess. Paths are normalized on both sides so they compare
 * equal to volume roots. getStorageRoots and getDocumentUri rebuild the table first, while
 * getPathFromTreeUri rebuilds it only on a miss.
 */
package storage

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File

/** Maps storage-access Uris to file-system paths and lists the storage roots. */
object StoragePaths {
    /** The folder downloads go to until the user picks another. */
    fun defaultDownloadDir(): File = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    /**
     * The path of a tree or document Uri of the external-storage provider, e.g.
     * ".../tree/primary:Download" gives "<external storage>/Download". Null when unknown.
     */
    fun getPathFromTreeUri(context: Context, uri: Uri?): String? {
        val segments = uri?.pathSegments ?: return null
        // A document inside a tree has the shape tree/<treeId>/document/<docId>, so the document
        // id at index 3 is used ahead of the tree id at index 1.
        val documentId = when {
            segments.size >= 4 && segments[2] == "document" -> segments[3]
            segments.size >= 2 && (segments[0] == "tree" || segments[0] == "document") -> segments[1]
            else -> return null
        }
        // For "primary:Download" the volume id is "primary" and the relative part is "Download";
        // an id without a colon gives an empty relative part and so names the volume root.
        val volumeId = documentId.substringBefore(':')
        val volumePath = StorageAccess.volumePath(context, volumeId) ?: return null
        val relative = documentId.substringAfter(':', "")
        return normalizePath(if (relative.isEmpty()) volumePath else "$volumePath/$relative")
    }

    /** Drops repeated and trailing slashes: "/a//b/" gives "/a/b". */
    fun normalizePath(path: String): String {
        val collapsed = path.replace(Regex("/{2,}"), "/")
        // A lone "/" is kept rather than trimmed to an empty string.
        return if (collapsed.length > 1) collapsed.trimEnd('/') else collapsed
    }

    /** The roots of the removable volumes (SD cards, USB drives). */
    fun getStorageRoots(context: Context): Iterable<String> {
        StorageAccess.refreshVolumes(context)
        return StorageAccess.volumes.filterKeys { it != StorageAccess.PRIMARY }.values
    }

    /** The provider's document Uri for a path on a known volume, for the picker's start folder. */
    fun getDocumentUri(context: Context, path: String): Uri? {
        StorageAccess.refreshVolumes(context)
        val normalized = normalizePath(path)
        for ((id, root) in StorageAccess.volumes) {
            // Requiring the root plus a slash keeps /storage/emulated/01 from counting as inside
            // /storage/emulated/0.
            if (normalized == root || normalized.startsWith("$root/")) {
                val relative = normalized.removePrefix(root).trimStart('/')
                return Uri.Builder().scheme("content").authority(StorageAccess.AUTHORITY)
                    .appendPath("document").appendPath("$id:$relative").build()
            }
        }
        return null
    }
}
