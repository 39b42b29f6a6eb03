/*
 * Lets a folder listing treat plain files and granted-tree documents alike. Each kind answers
 * getPath and isDirectory from the object it wraps, and only the document kind needs the Context,
 * to map its Uri to a path.
 */
package entry

import android.content.Context
import androidx.documentfile.provider.DocumentFile
import java.io.File
import storage.StoragePaths

/** One child of a folder listing, on plain storage or in a granted document tree. */
interface FileEntry {
    fun getPath(context: Context): String

    fun isDirectory(): Boolean
}

class LocalFileEntry(val file: File) : FileEntry {
    override fun getPath(context: Context): String = file.absolutePath

    override fun isDirectory(): Boolean = file.isDirectory
}

class DocumentFileEntry(val document: DocumentFile) : FileEntry {
    /** The file-system path of the document, or its Uri string when the volume is unknown. */
    override fun getPath(context: Context): String =
        StoragePaths.getPathFromTreeUri(context, document.uri) ?: document.uri.toString()

    override fun isDirectory(): Boolean = document.isDirectory
}
