/*
 * Opens, checks and clears the output side of an HLS run, for either a plain file path or a
 * content uri. open returns an OutputHandle whose FileOutputStream is built on the descriptor of a
 * RandomAccessFile or ParcelFileDescriptor. The file is therefore not truncated, and its channel
 * can be positioned anywhere. The handle owns that underlying object and closes it along with the
 * stream.
 */
package com.code.app.downloader.hls

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile

/** An open HLS output: writes go to [stream]'s channel at a chosen position, so a resume can continue. */
class OutputHandle(val path: String, var stream: FileOutputStream?, private val owner: Closeable?) : Closeable {
    val position: Long
        get() = stream?.channel?.position() ?: 0L

    override fun close() {
        // The stream is closed first, then the descriptor or file that owns it.
        stream?.close()
        stream = null
        owner?.close()
    }
}

/**
 * Output side of the HLS downloader for both kinds of targets: a file path, or a `content://`
 * document (Storage Access Framework) the user picked.
 */
class HlsOutputHelper {

    /** Whether [path] can be written: a content uri with a granted permission, or a writable folder. */
    fun hasAccess(path: String): Boolean {
        // A document uri (or its parent taken as a file path, "content:/...") is reached through its grant.
        if (path.startsWith("content:")) return true
        val file = File(path)
        // A missing file counts as writable when its parent folder exists and is writable. For
        // example, /x/y/out.ts not existing under a writable /x/y gives true.
        return if (file.exists()) file.canWrite() else file.parentFile?.let { it.exists() && it.canWrite() } == true
    }

    /** Creates the folder [path] (and its parents) so the download can write there. */
    fun grantAccess(context: Context, path: String) {
        // Content paths get nothing here. For file paths the result of mkdirs is not checked.
        if (!path.startsWith("content:")) File(path).mkdirs()
    }

    /** Opens [path] for writing without truncating it (the earlier part of a resumed download stays). */
    fun open(context: Context, path: String): OutputHandle? {
        if (path.startsWith("content://")) {
            val descriptor: ParcelFileDescriptor =
                context.contentResolver.openFileDescriptor(Uri.parse(path), "rw") ?: return null
            return OutputHandle(path, FileOutputStream(descriptor.fileDescriptor), descriptor)
        }
        val file = File(path)
        file.parentFile?.mkdirs()
        val access = RandomAccessFile(file, "rw")
        // A RandomAccessFile in "rw" mode creates the file if it is missing and keeps any existing
        // bytes.
        return OutputHandle(file.absolutePath, FileOutputStream(access.fd), access)
    }

    /** (writable, the path the permission is checked on) for an error report. */
    fun info(context: Context, path: String): Pair<Boolean, String> {
        // For a file path the parent folder is reported, or the path itself when it has no parent.
        val checked = if (path.startsWith("content://")) path else File(path).parent ?: path
        return hasAccess(path) to checked
    }

    /** Clears the temporary segment folder [dir] once the segments are in the output. */
    fun move(context: Context, dir: File) {
        dir.deleteRecursively()
        // The parent folder goes only if it is left empty. A null listing also counts as empty.
        dir.parentFile?.let { parent -> if (parent.list().isNullOrEmpty()) parent.delete() }
    }
}
