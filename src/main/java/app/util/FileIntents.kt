/*
 * Hands a downloaded file to other apps. send and open first turn the string into a Uri with
 * toUri, which prefers the media store's content uri so the receiving app can read it with the
 * granted read permission. When no mime type is given they take it from the file extension. send
 * targets one package directly or falls back to a chooser, and open always uses a chooser.
 */
package app.util

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import scan.MediaScanner
import java.io.File

/**
 * Send and open intents for finished downloads: [repostIntent] for a site's app, [send] with an
 * action, [open] in another app. A file is given as a content uri or as a path.
 */
object FileIntents {
    /** An intent with the site's repost [action] carrying the file at [uri]. */
    @JvmStatic
    fun repostIntent(activity: Activity, uri: Uri, action: String, mimeType: String?): Intent =
        Intent(action)
            .setDataAndType(uri, mimeType ?: "*/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /** Sends the file with [action] (usually ACTION_SEND), to [packageName] when given, else through a chooser titled [title]. */
    @JvmStatic
    fun send(activity: Activity, file: String?, action: String?, packageName: String?, mimeType: String?, title: String?) {
        // A null or empty file starts nothing.
        if (file.isNullOrEmpty()) return
        val uri = toUri(activity, file)
        // A null action means ACTION_SEND, and a null mime type comes from the extension, e.g.
        // a.mp4 gives video/mp4.
        val intent = Intent(action ?: Intent.ACTION_SEND)
            .setType(mimeType ?: mimeTypeOf(file))
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (!packageName.isNullOrEmpty()) {
            intent.setPackage(packageName)
            // Started directly with no chooser, so startActivity throws ActivityNotFoundException
            // if that package cannot handle the intent.
            activity.startActivity(intent)
        } else {
            activity.startActivity(Intent.createChooser(intent, title))
        }
    }

    /** Opens the file in an app of the user's choice. */
    @JvmStatic
    fun open(activity: Activity, file: String?) {
        if (file.isNullOrEmpty()) return
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(toUri(activity, file), mimeTypeOf(file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, null))
    }

    /** A content uri as is; a file (path or file uri) by its media-store uri when it has one. */
    fun toUri(activity: Activity, file: String): Uri {
        // Content uris pass through as is, with no media-store lookup.
        if (file.startsWith("content://")) return Uri.parse(file)
        val path = if (file.startsWith("file://")) Uri.parse(file).path ?: file else file
        // With no media-store entry the result is a plain file uri.
        return MediaScanner.contentUri(activity, path) ?: Uri.fromFile(File(path))
    }

    private fun mimeTypeOf(file: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(Uri.parse(file).path ?: file).extension.lowercase())
            ?: "*/*"
}
