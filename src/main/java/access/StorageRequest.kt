/*
 * Maps a filesystem path onto the storage access framework. refreshPermission scans the persisted
 * tree grants and keeps the one whose folder most deeply contains the path. Every document
 * operation then walks down from that grant's tree root, one path segment at a time. rootPath and
 * permission are set only by refreshPermission, so it must run first; until then the look-ups and
 * creates give null or false.
 */
package access

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.UriPermission
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile
import java.io.File
import storage.StoragePaths

/**
 * Access to [path] through the storage access framework: the granted tree that covers it
 * ([permission], mapped to the folder [rootPath]) and the document look-ups below that folder.
 * [requestCode] is the code the folder picker is started with.
 */
class StorageRequest(val requestCode: Int, val context: Context, val path: String) {
    var rootPath: String? = null
    var permission: UriPermission? = null

    /** Picks the persisted grant whose folder holds [path]; the deepest folder wins. */
    fun refreshPermission() {
        // Both fields are cleared first, so a grant that no longer covers the path is not kept
        // from an earlier call.
        rootPath = null
        permission = null
        val target = StoragePaths.normalizePath(path)
        for (grant in context.contentResolver.persistedUriPermissions) {
            val root = StoragePaths.getPathFromTreeUri(context, grant.uri) ?: continue
            // The "/" suffix keeps sibling folders apart: with root /a/b, the target /a/b/c is
            // covered but /a/bc is not.
            val covers = target == root || target.startsWith("$root/")
            // The -1 fallback lets any covering grant beat having none. A later one replaces it
            // only when strictly longer, so for /a/b/c a grant at /a/b wins over /a.
            if (covers && root.length > (rootPath?.length ?: -1)) {
                rootPath = root
                permission = grant
            }
        }
    }

    fun hasAccess(): Boolean {
        val grant = permission ?: return false
        return rootPath != null && grant.isReadPermission && grant.isWritePermission
    }

    private fun treeRoot(): DocumentFile? = permission?.let { DocumentFile.fromTreeUri(context, it.uri) }

    /** The names from the granted folder down to [target], or null when it lies outside. */
    private fun segments(target: String): List<String>? {
        val root = rootPath ?: return null
        val normalized = StoragePaths.normalizePath(target)
        if (normalized == root) return emptyList()
        if (!normalized.startsWith("$root/")) return null
        // With root /a/b, the target /a/b/c/d.txt gives [c, d.txt]; empty pieces from doubled
        // slashes are dropped.
        return normalized.substring(root.length + 1).split('/').filter { it.isNotEmpty() }
    }

    fun findFile(target: String): DocumentFile? {
        var document = treeRoot() ?: return null
        for (name in segments(target) ?: return null) {
            document = document.findFile(name) ?: return null
        }
        return document
    }

    /** Creates the folder [target] and any missing parents. */
    fun createDirectory(target: String): Boolean {
        var document = treeRoot() ?: return false
        for (name in segments(target) ?: return false) {
            // An existing entry of that name is reused only when it is a folder; otherwise a new
            // folder is created. A failed create returns false, and a target equal to rootPath
            // creates nothing and returns true.
            document = document.findFile(name)?.takeIf { it.isDirectory }
                ?: document.createDirectory(name)
                ?: return false
        }
        return true
    }

    /**
     * The Uri of the file [target], created when missing. Missing parent folders are created only
     * when [createParents] is set.
     */
    fun createFileUri(target: String, createParents: Boolean): Uri? {
        // An empty segment list means the target is the granted folder itself, which cannot be
        // made a file, so the result is null.
        val names = segments(target)?.takeIf { it.isNotEmpty() } ?: return null
        var folder = treeRoot() ?: return null
        for (name in names.dropLast(1)) {
            folder = folder.findFile(name)
                ?: (if (createParents) folder.createDirectory(name) else null)
                ?: return null
        }
        val name = names.last()
        folder.findFile(name)?.let { return it.uri }
        // The MIME type comes from the lowercased extension, so "clip.MP4" looks up "mp4". An
        // unknown or missing extension falls back to the generic binary type.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(name).extension.lowercase())
            ?: "application/octet-stream"
        return folder.createFile(mimeType, name)?.uri
    }

    /** Opens the system folder picker, at [initialPath] where the system allows it. */
    fun openTree(activity: Activity, initialPath: String?) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
        )
        if (!initialPath.isNullOrEmpty() && Build.VERSION.SDK_INT >= 26) {
            StoragePaths.getDocumentUri(activity, initialPath)?.let {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, it)
            }
        }
        activity.startActivityForResult(intent, requestCode)
    }
}
