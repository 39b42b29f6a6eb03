/*
 * Binds each Downloads row: the base adapter gets the row layout, view model, refresh and empty
 * views, and convert fills the title, the progress views, and the share and help buttons from the
 * row's DownloadUpdate. The child click ids are added to the base adapter's set at construction,
 * before any row is bound.
 */
package com.code.app.view.download

import android.view.View
import android.widget.TextView
import base.BaseListAdapter
import base.BaseViewHolder
import com.code.app.R
import com.code.app.downloader.model.DownloadStatus
import com.code.app.view.custom.EmptyMessageView
import com.code.app.view.custom.RefreshLayout
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileNotFoundException

/**
 * Rows of the Downloads tab: each [DownloadItem] is drawn by a [DownloadItemView] with its title,
 * progress, status and buttons; rows selected in the action mode are shown activated.
 */
class DownloadListAdapter(
    val fragment: DownloadListFragment,
    recyclerView: RecyclerView,
    viewModel: DownloadListViewModel,
    refreshLayout: RefreshLayout,
    emptyView: EmptyMessageView,
) : BaseListAdapter(recyclerView, R.layout.item_file, viewModel, fragment.viewLifecycleOwner, refreshLayout, emptyView) {

    init {
        childClickIds.addAll(
            listOf(
                R.id.btn_action_more_option, R.id.btn_action_play_pause_resume, R.id.btn_media_actions,
                R.id.btn_action_share, R.id.btn_sub_detail,
            )
        )
    }

    /**
     * Rows that are not DownloadItem come back as null instead of throwing.
     */
    override fun getItem(position: Int): DownloadItem? = super.getItem(position) as? DownloadItem

    override fun convert(holder: BaseViewHolder, item: Any?) {
        val row = item as? DownloadItem ?: return
        val download = row.download
        // The selection set is queried with the holder's adapter position; the title then falls
        // back from title to display name to the file name in filePath.
        holder.itemView.isActivated = fragment.selectedIds.contains(holder.bindingAdapterPosition)
        (holder.findView(R.id.tv_name) as TextView?)?.text =
            download.title ?: download.displayName ?: File(download.filePath).name
        (holder.itemView as? DownloadItemViewContainer)?.downloadItemView?.let { view ->
            view.setETA(row)
            // All four setters read the same row, so ETA, speed, progress and state come from one
            // DownloadUpdate.
            view.setSpeed(row)
            view.setProgress(row)
            view.setDownloadState(row)
        }
        // GONE rather than INVISIBLE, so rows that are not finished leave no gap where the share
        // button would be.
        holder.findView(R.id.btn_action_share)?.visibility =
            if (download.status == DownloadStatus.COMPLETED) View.VISIBLE else View.GONE
        // The "?" shows only for the errors its handler explains: a file too large or a missing file.
        val error = download.error.takeIf { download.status == DownloadStatus.ERROR }
        // Example: an error whose cause is a FileNotFoundException shows the button, while a
        // stored error on a download whose status is no longer ERROR is ignored, because takeIf
        // yields null.
        holder.findView(R.id.btn_sub_detail)?.visibility =
            if ((error?.message ?: error?.cause?.message)?.contains("File too large") == true ||
                error is FileNotFoundException || error?.cause is FileNotFoundException
            ) View.VISIBLE else View.GONE
    }
}
