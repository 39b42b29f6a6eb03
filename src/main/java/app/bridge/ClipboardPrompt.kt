/*
 * Asks whether to download a copied link. Both buttons report the answer to one
 * DownloadQueryHandler, true for Download and false for Cancel, and Download then also calls
 * startPlayback with the same URL.
 */
package app.bridge

import androidx.appcompat.app.AlertDialog
import app.downloader.query.DownloadQueryHandler
import com.code.app.R
import com.code.app.view.download.DownloadListFragment

/**
 * The clipboard prompt of the Downloads tab (TaskDispatcher kind 28): offers to download the
 * copied [url]. Download opens the link lookup; Cancel remembers the link so it is not offered again.
 */
fun DownloadListFragment.showDownloadDialog(url: String) {
    // A detached fragment has no activity, so no dialog is shown and no handler is created.
    val activity = activity ?: return
    val answer = DownloadQueryHandler(this, url)
    AlertDialog.Builder(activity)
        .setTitle(R.string.title_clipboard_link)
        .setMessage(url)
        .setPositiveButton(R.string.label_download) { _, _ ->
            answer.invoke(true)
            // Called only after the handler already has the answer.
            startPlayback(url)
        }
        .setNegativeButton(R.string.label_cancel) { _, _ -> answer.invoke(false) }
        .show()
}
