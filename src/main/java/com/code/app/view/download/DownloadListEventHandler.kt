/*
 * Turns download-list callbacks into changes on DownloadListFragment and its view model. invoke
 * casts its two untyped arguments by the mode fixed at construction, so a caller must pass the
 * types that mode expects or the cast throws. The sort and filter branches only write criteria to
 * the view model and then call refreshList. The status branch edits the adapter or the view
 * model's originalList directly and posts user messages through viewModel.message.
 */
package com.code.app.view.download

import com.code.app.R
import android.widget.RadioButton
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.SortOrder
import com.code.app.downloader.model.DownloadUpdate
import mapper.DownloadItemMapper

/**
 * Callback shared by the download list: [mode] 0 refreshes a changed item, 1 applies the sort options,
 * 2 reacts to download status updates and any other value applies the filter options.
 */
class DownloadListEventHandler(
    val fragment: DownloadListFragment,
    val mode: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Always returns Unit. A null argument in the sort, filter or status branches fails at the
     * non-null cast.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (mode) {
            0 -> {
                // Only the id is read from the first update. The row content comes from the
                // second, and both must be non-null or nothing happens.
                val download = p1 as DownloadUpdate?
                val params = p2 as DownloadUpdate?
                if (params != null && download != null) {
                    val downloadId = download.id

                    val f = fragment
                    val currentPosition = f.findPositionById(downloadId)
                    val adapterSize = f.downloadAdapter?.getItemCount() ?: 0
                    // The range check skips a negative position or one at or past the end. With no
                    // adapter the size is 0, so no position passes.
                    if (currentPosition in 0 until adapterSize) {
                        val adapter = f.downloadAdapter
                        if (adapter != null) {
                            val item = DownloadItemMapper.toDownloadItem(params)
                            // Replaces the row in place, then notifies only that index so only one
                            // row rebinds.
                            adapter.items.set(currentPosition, item)
                            adapter.notifyItemChanged(currentPosition)
                        }
                    }
                }
            }

            1 -> {
                val view = p1 as RadioButton
                val group = p2 as String
                if (group == "sort_by") {
                    // Any view id not listed falls back to MODIFIED.
                    val sortBy = when (view.id) {
                        2131952478 -> SortBy.NAME
                        2131952477 -> SortBy.MODIFIED
                        2131952482 -> SortBy.SIZE
                        else -> SortBy.MODIFIED
                    }

                    fragment.viewModel.sortBy = sortBy
                } else {
                    // Any group other than "sort_by" counts as the order group. Only one id gives
                    // DESC; every other id gives ASC.
                    fragment.viewModel.orderBy = if (view.id == 2131952464) SortOrder.DESC else SortOrder.ASC
                }

                fragment.refreshList()
            }

            2 -> {
                val download = p1 as DownloadUpdate
                // Events that arrive while the fragment has no context, is detached or is being
                // removed are dropped.
                if (fragment.context == null || fragment.isDetached || fragment.isRemoving) return Unit

                val adapter = fragment.downloadAdapter ?: return Unit
                when (download.status) {
                    DownloadStatus.ADDED -> {
                        val item = DownloadItemMapper.toDownloadItem(download)

                        fragment.addDownloadToList(item)
                        // The summary is reloaded after every add, so its totals include the new
                        // item.
                        fragment.viewModel.loadSummary()
                    }

                    DownloadStatus.STARTED -> {
                        if (!"twitch".contains("_kc")) {
                            fragment.viewModel.message.postValue(fragment.context?.getString(R.string.msg_download_started))
                        }
                    }

                    DownloadStatus.DELETED, DownloadStatus.REMOVED -> {
                        val currentPosition = fragment.findPositionById(download.id)
                        // When the id is not in the adapter, a full reload replaces the local
                        // removal.
                        if (currentPosition < 0 || currentPosition >= adapter.getItemCount()) {
                            fragment.viewModel.reload()
                        } else {
                            val deletedItem = fragment.downloadAdapter?.getItem(currentPosition) as DownloadItem?
                            if (deletedItem != null) {
                                // Removing from originalList and then calling refreshList rebuilds
                                // the shown list from that source.
                                fragment.viewModel.originalList.remove(deletedItem)
                                fragment.refreshList()
                            }

                            fragment.viewModel.loadSummary()
                        }
                    }

                    DownloadStatus.ERROR -> {
                        // The row is updated first, then the message is chosen. A null error only
                        // posts the generic string and is not reported.
                        fragment.onDownloadUpdated(download)

                        if (download.error == null) {
                            fragment.viewModel.message.postValue(fragment.context?.getString(R.string.error_generic))
                        } else {
                            val e = download.error
                            // For "No space left" errors, the storage path goes on a second line
                            // of the message.
                            if (e?.message?.contains("No space left") == true) {
                                fragment.viewModel.message.postValue("${e.message}\n${download.storagePath}")
                            } else {
                                fragment.viewModel.message.postValue(e?.message)
                            }

                            // The report joins url, fileName, uri and filePath with " # " and
                            // keeps the error as the cause.
                            fragment.errorReport.get().report(
                                Exception(
                                    "${download.url} # ${download.fileName} # ${download.uri} # ${download.filePath}",
                                    download.error
                                ))
                        }
                    }

                    else -> fragment.onDownloadUpdated(download)
                }
            }

            else -> {
                val view = p1 as RadioButton
                val tag = p2 as String
                // Any tag other than "group_filter_file_type" counts as the status group.
                if (tag == "group_filter_file_type") {
                    // Listed ids map to categories 0 to 4, and any other id maps to -1.
                    val category = when (view.id) {
                        2131952448 -> 0
                        2131952449 -> 1
                        2131952450 -> 2
                        2131952446 -> 3
                        2131952447 -> 4
                        else -> -1
                    }

                    fragment.viewModel.filterByFileType = category
                } else {
                    // An unlisted id gives UNKNOWN.
                    val filterStatus = when (view.id) {
                        2131952443 -> DownloadStatus.DOWNLOADING
                        2131952434 -> DownloadStatus.COMPLETED
                        2131952465 -> DownloadStatus.PAUSED
                        2131952467 -> DownloadStatus.QUEUED
                        2131952444 -> DownloadStatus.ERROR
                        else -> DownloadStatus.UNKNOWN
                    }

                    fragment.viewModel.filterByStatus = filterStatus
                }

                fragment.refreshList()
            }
        }

        return Unit
    }
}
