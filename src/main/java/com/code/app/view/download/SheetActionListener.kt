/*
 * Acts as the click handler for one button of the download confirm sheet, chosen by kind. Kinds 0
 * and 1 both hand the files and the presenter's saved path to requestPermissionsAndDownload; kind
 * 1 first writes the skip-confirm preference, and any other kind does nothing.
 */
package com.code.app.view.download

import android.content.Context
import android.view.View
import com.code.app.R
import com.code.app.downloader.model.FileInfo

/**
 * The choices of the download confirm sheet: 0 "Download", 1 "Download all" (downloads and stops
 * asking for confirmation), 2 "Cancel" (queues nothing).
 */
class SheetActionListener(
    private val presenter: DownloadPresenter,
    private val files: List<FileInfo>,
    private val context: Context,
    private val kind: Int,
) : (View) -> Unit {
    /**
     * Builds the plain Download button (kind 0). Here context comes before files, the reverse of
     * the primary constructor.
     */
    constructor(presenter: DownloadPresenter, context: Context, files: List<FileInfo>) : this(presenter, files, context, 0)

    override fun invoke(view: View) {
        when (kind) {
            0 -> presenter.requestPermissionsAndDownload(files, presenter.savedPath, context)
            1 -> {
                // With this key set, PayloadClickListener queues at once without the sheet.
                presenter.preferences.get().edit()
                    .putBoolean(context.getString(R.string.pref_skip_confirm), true)
                    .apply()
                presenter.requestPermissionsAndDownload(files, presenter.savedPath, context)
            }
            else -> Unit
        }
    }
}
