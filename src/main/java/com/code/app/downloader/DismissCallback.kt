/*
 * On dismiss, hands the stored url to the fragment's startPlayback.
 */
package com.code.app.downloader

import android.content.DialogInterface
import com.code.app.view.download.DownloadListFragment

/**
 * Closing the download tip sheet (kind 4) goes on with the lookup of the link typed in the list's
 * url field.
 */
class DismissCallback(
    val kind: Int,
    val fragment: DownloadListFragment,
    val url: String,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // A fragment no longer attached to an activity gets no call.
        if (fragment.activity == null) return
        fragment.startPlayback(url)
    }
}
