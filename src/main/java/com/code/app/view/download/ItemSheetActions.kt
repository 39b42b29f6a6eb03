/*
 * Small handlers for the download item sheet that act on one row or file through the list
 * fragment, platform intents and the media scanner.
 */
package com.code.app.view.download

import android.content.Context
import android.view.View
import com.code.domain.app.model.MediaFile
import app.util.FileIntents
import scan.MediaScanner

/** The item sheet's "open with another app" entry: opens the file of the row at [position]. */
class PositionAction(val fragment: DownloadListFragment, val position: Int) : (View) -> Unit {
    override fun invoke(view: View) {
        val activity = fragment.activity ?: return
        // A position no longer in the adapter does nothing.
        val item = fragment.downloadAdapter?.getItem(position) ?: return
        // A content URI is preferred; an empty one falls back to the file path.
        FileIntents.open(activity, item.download.fileUri.ifEmpty { item.download.filePath })
    }
}

/** Item sheet entries on one download, by [kind]: 3 shares it. */
class TypedAction(val kind: Int, val item: DownloadItem, val fragment: DownloadListFragment) : (View) -> Unit {
    override fun invoke(view: View) {
        // kind is not read, so every instance shares.
        fragment.shareDownload(item)
    }
}

/** Puts a finished image or video into the device's gallery (the media store). */
fun saveMediaItem(media: MediaFile, item: DownloadItem, context: Context) {
    val path = media.path ?: item.download.filePath
    // The media's own path wins over the download's, and an empty path skips the scan.
    if (path.isNotEmpty()) MediaScanner.scan(context, path)
}
