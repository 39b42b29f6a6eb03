/*
 * Dispatches a row-sheet tap by kind to the list fragment or its view model's downloader, and
 * serves both as a click listener and as a plain function.
 */
package com.code.app.view.download

import android.view.View

/**
 * Entries of a download row's sheets, chosen by [kind]: 0 plays (opens) the finished file,
 * 1 deletes the file and its history (after storage access is granted), 2 deletes the history only.
 */
class DownloadItemSheetAction(
    val kind: Int,
    val item: DownloadItem,
    val fragment: DownloadListFragment,
) : View.OnClickListener, (View) -> Unit {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                val position = fragment.findPositionById(item.download.id)
                // A negative position means the download is no longer in the shown list, so
                // nothing opens.
                if (position >= 0) fragment.openDownloadItem(position, null)
            }
            1 -> fragment.requestDeleteDownload(item)
            else -> fragment.viewModel.downloader.clearDownload(item.download.id)
        }
    }

    override fun invoke(v: View) = onClick(v)
}
