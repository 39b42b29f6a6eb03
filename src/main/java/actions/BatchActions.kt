/*
 * Bulk actions on a download list selection, each run against the fragment's downloader through
 * the manager() shortcut. Delete, remove, pause and resume pass the selected ids on. Share builds
 * one chooser from the finished files among the selection.
 */
package actions

import android.content.Intent
import android.net.Uri
import com.code.app.downloader.manager.DownloadManager2
import com.code.app.view.download.DownloadListFragment
import downloads.DownloadAction
import app.util.FileIntents
import scan.MediaScanner
import java.io.File

private fun DownloadListFragment.manager(): DownloadManager2 = viewModel.downloader

/** Deletes the files of the selected downloads together with their history. */
class DeleteAction(ids: ArrayList<Int>) : DownloadAction(ids) {
    override fun run(fragment: DownloadListFragment) = fragment.manager().deleteDownloads(ids)
}

/** Removes the selected downloads from the history and keeps their files. */
class RemoveAction(ids: ArrayList<Int>) : DownloadAction(ids) {
    override fun run(fragment: DownloadListFragment) = fragment.manager().clearDownloads(ids)
}

class PauseAction(ids: ArrayList<Int>) : DownloadAction(ids) {
    override fun run(fragment: DownloadListFragment) = ids.forEach { fragment.manager().pauseDownload(it) }
}

class ResumeAction(ids: ArrayList<Int>) : DownloadAction(ids) {
    override fun run(fragment: DownloadListFragment) = ids.forEach { fragment.manager().resumeDownload(it) }
}

/** Sends the finished files of the selection to another app in one ACTION_SEND_MULTIPLE, as the single share does. */
class ShareAction(ids: ArrayList<Int>) : DownloadAction(ids) {
    override fun run(fragment: DownloadListFragment) {
        val activity = fragment.activity ?: return
        val uris = ArrayList<Uri>()
        for (item in fragment.viewModel.originalList) {
            val download = item.download
            // Only selected downloads that are completed and have a file path are shared; the rest
            // are skipped silently.
            if (download.id !in ids || !download.isCompleted || download.filePath.isEmpty()) continue
            val path = File(download.filePath).absolutePath
            MediaScanner.scan(activity, path)
            // A stored content Uri is preferred; otherwise the absolute file path is turned into a
            // Uri.
            uris.add(FileIntents.toUri(activity, download.fileUri.ifEmpty { path }))
        }
        // When nothing is shareable, no chooser opens at all.
        if (uris.isEmpty()) return
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
            .setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
