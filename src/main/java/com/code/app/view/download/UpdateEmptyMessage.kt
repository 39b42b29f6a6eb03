/*
 * Sets the fragment's empty-list text to the no-download message stored in preferences, falls back
 * to the default sharing message when that value is missing or empty, and does nothing once the
 * fragment has no activity.
 */
package com.code.app.view.download

import com.code.app.R

/**
 * Updates the empty message of the [DownloadListFragment]
 * */
data class UpdateEmptyMessage(private val fragment: DownloadListFragment) {
    suspend operator fun invoke() {
        val context = fragment.activity ?: return
        val noDownloadMessage = fragment.viewModel.preferences.getString(
            fragment.getString(R.string.pref_no_download_message),
            null
        )
        val messageText =
            if (noDownloadMessage.isNullOrEmpty()) context.getString(R.string.message_sharing_download)
            else noDownloadMessage
        fragment.binding.tvEmptyMessage.text = messageText
    }
}
