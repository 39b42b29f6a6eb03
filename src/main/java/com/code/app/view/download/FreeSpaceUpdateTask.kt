/*
 * Writes the saved download folder into the storage path label; with no context or no saved folder
 * it returns and leaves the label as it was.
 */
package com.code.app.view.download

import com.code.app.R

/** Runs after the free-space line is refreshed: shows the download folder beside it. */
class FreeSpaceUpdateTask(private val fragment: DownloadListFragment) {
    suspend operator fun invoke() {
        val context = fragment.context ?: return
        val folder = fragment.viewModel.preferences.getString(context.getString(R.string.key_download_directory), null)
        if (folder.isNullOrEmpty()) return
        fragment.binding.storagePathText.text = folder
    }
}
