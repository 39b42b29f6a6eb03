/*
 * Handles rename results from the HLS queue and from the engine. Both success paths end in
 * applyRename, so the update, the observers and the media scan are treated the same way. Both
 * failure paths end in callback(null, error), so the caller's CallbackAdapter gets exactly one
 * call either way. CancelCallback clears a download's notification after the engine cancelled it.
 */
package com.code.app.downloader.manager

import android.media.MediaScannerConnection
import app.downloader.query.RequestInfo
import app.util.Action
import callbacks.CallbackAdapter
import com.code.app.downloader.MediaScanListener
import com.code.app.downloader.model.DownloadUpdate
import enums.DownloadError
import notifications.NotificationsHelper
import java.io.File

/** Puts the renamed file on [update], tells the observers and the media store, then [callback] gets (newPath, null). */
private fun applyRename(
    manager: DownloadManager2,
    update: DownloadUpdate,
    oldPath: String,
    newPath: String,
    callback: CallbackAdapter
) {
    update.filePath = newPath
    update.fileName = File(newPath).name
    // Title and display name follow the new file name without its extension: "/d/clip.mp4" gives
    // "clip".
    update.title = File(newPath).nameWithoutExtension
    update.displayName = update.title
    // The status stays the same; notifying with it lets observers pick up the new name and path.
    DownloadManager2.notifyListeners(manager, update.status, update)
    // Both the old and the new path are scanned, so the media store sees the file leave one and
    // appear at the other.
    MediaScannerConnection.scanFile(manager.context, arrayOf(oldPath, newPath), null, MediaScanListener())
    callback.invoke(newPath, null)
}

/** Result of an HLS rename: (new path, null) or (null, error). */
class HlsRenameCallback(
    private val callback: CallbackAdapter,
    private val update: DownloadUpdate,
    private val manager: DownloadManager2,
    private val id: Int,
    private val newPath: String,
    private val oldPath: String
) : (Any?, Any?) -> Unit {
    override fun invoke(path: Any?, error: Any?) {
        // A null path counts as a failure even without an error, and gets an exception that names
        // the wanted path.
        if (error != null || path == null) {
            callback.invoke(null, error ?: Exception("Rename failed: $newPath"))
            return
        }
        applyRename(manager, update, oldPath, path as String, callback)
    }
}

/** The engine renamed the file of download [id]. */
class RenameSuccessCallback(
    private val name: String,
    private val newPath: String,
    private val manager: DownloadManager2,
    private val oldPath: String,
    private val callback: CallbackAdapter,
    private val update: DownloadUpdate,
    private val id: Int
) : Action {
    override fun call(result: Any?) {
        val info = result as RequestInfo
        // The path is taken from the engine's RequestInfo rather than from newPath.
        applyRename(manager, update, oldPath, info.file(), callback)
    }
}

/** The engine could not rename the file of download [id]. */
class RenameErrorCallback(
    private val id: Int,
    private val callback: CallbackAdapter,
    private val manager: DownloadManager2,
    private val update: DownloadUpdate,
    private val newPath: String
) : FailureCallback {
    override fun call(error: DownloadError) {
        callback.invoke(null, error.throwable ?: Exception("Rename failed: $newPath"))
    }
}

/** After the engine cancelled download [id]: its notification goes (the observers were told through the listener). */
class CancelCallback(
    private val manager: DownloadManager2,
    private val id: Int,
    private val update: DownloadUpdate?
) : Action {
    override fun call(result: Any?) {
        // The notification id is the download id.
        NotificationsHelper(manager.context).cancel(id)
        manager.startPending()
    }
}
