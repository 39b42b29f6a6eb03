/*
 * Updates the download screen when an observed value changes, and `kind` picks which of three jobs
 * to do. Kinds 0 and 1 treat `target` as a `FileListAdapter`: kind 0 mirrors a refreshing flag
 * onto the refresh view, and kind 1 resets the load-more footer. Any other kind treats `target` as
 * a `DownloadListFragment` and rebuilds its empty message, shows the storage notice once and
 * applies a pending selection. `target` and `value` must match the chosen kind, or a cast throws.
 */
package app.view.download

import com.code.app.R
import android.content.SharedPreferences
import android.view.View
import androidx.core.content.edit
import androidx.lifecycle.Observer
import com.code.app.downloader.model.DownloadStatus
import com.code.app.view.custom.EmptyMessageView
import com.code.app.view.custom.RefreshLayout
import com.code.app.view.download.DownloadListFragment
import dialogs.StorageNoticeDialog

// kind selects the handled source: 0 refresh state, 1 load-more state, otherwise the download list.
class DownloadListObserver(
    val target: Any,
    val kind: Int,
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (kind) {
            0 -> {
                val adapter = target as FileListAdapter
                // `value` must be a non-null Boolean for this kind, or the cast throws.
                val isRefreshing = value as Boolean
                (adapter.refreshView as RefreshLayout?)?.isRefreshing = isRefreshing
                // The empty view is hidden only when refreshing starts; a false value leaves its
                // visibility unchanged.
                if (isRefreshing) (adapter.emptyView as EmptyMessageView?)?.visibility = View.GONE
            }
            1 -> {
                val adapter = target as FileListAdapter
                // A count of zero means there is no footer row, so the adapter is left untouched.
                if (adapter.loadMoreViewCount() != 0) {
                    adapter.loading = false
                    adapter.loadMoreEnabled = true
                    adapter.loadMoreView.status = 1
                    // The footer sits after the data rows, so its position equals `data.size`;
                    // with 10 items the footer is at position 10.
                    adapter.notifyItemChanged(adapter.data.size)
                }
            }
            else -> {
                val fragment = target as DownloadListFragment
                // This runs before the attachment check, so it also runs when the fragment has no
                // context.
                fragment.updateSummaryText()
                // `requireContext()` below would throw without a context, so all view work waits
                // for an attached fragment with an adapter.
                if (fragment.context != null && fragment.downloadAdapter != null) {
                    fragment.binding.refreshLayout.setRefreshing(false)

                    // The empty message shows only when the list has no items and the network is
                    // available; otherwise it is hidden.
                    val emptyVisibility = if (fragment.downloadAdapter?.itemCount == 0 && network.NetworkUtils.isNetworkAvailable(fragment.requireContext())) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    val emptyView = fragment.binding.emptyLayout.emptyView as EmptyMessageView
                    if (emptyVisibility != emptyView.visibility) {
                        emptyView.visibility = emptyVisibility
                    }

                    // Any status not listed here, null included, falls through to the last
                    // resource.
                    val stringRes = when (fragment.viewModel.filterByStatus) {
                        DownloadStatus.COMPLETED -> 2131952110
                        DownloadStatus.DOWNLOADING -> 2131952115
                        DownloadStatus.ERROR -> 2131952111
                        DownloadStatus.QUEUED -> 2131952114
                        DownloadStatus.PAUSED -> 2131952113
                        else -> 2131952112
                    }

                    // A value outside 0 to 4 gives no suffix, so the message is the status text alone.
                    val fileTypeRes = when (fragment.viewModel.filterByFileType) {
                        0 -> 2131952448
                        1 -> 2131952449
                        2 -> 2131952450
                        3 -> R.string.text_document
                        4 -> 2131952447
                        else -> null
                    }

                    val fileTypeText = if (fileTypeRes != null) fragment.getString(fileTypeRes) else ""
                    // For status COMPLETED with file type 3, the message is the status text
                    // followed by a space and the document text in parentheses.
                    emptyView.setMessage(fragment.getString(stringRes) + if (fileTypeText.isNotEmpty()) " ($fileTypeText)" else "")

                    if (!"twitch".contains("_kc", false) &&
                        !(fragment.preferences2.get() as SharedPreferences).getBoolean("notified_new_storage_privacy", false)) {
                        val prefs = fragment.preferences2.get() as SharedPreferences
                        // The flag is saved before the item count is checked, so if the list is
                        // empty at that moment the notice is never shown later.
                        prefs.edit {
                            putBoolean("notified_new_storage_privacy", true)
                        }

                        if ((fragment.downloadAdapter?.itemCount ?: 0) > 0) {
                            fragment.activity?.let { activity ->
                                StorageNoticeDialog.show(activity, null) { }
                            }
                        }
                    }
                }

                // A selection requested before the list was loaded is applied once.
                if (!fragment.pendingSelection.isNullOrEmpty()) {
                    // Clearing the field after selecting keeps later updates from selecting again;
                    // this step runs even when the fragment is detached.
                    fragment.selectItem(fragment.pendingSelection!!)
                    fragment.pendingSelection = null
                }
            }
        }
    }
}
