/*
 * Shows a builder-made view for the download at one list position; it returns early if the
 * fragment has no context or adapter, or there is no item at that position. For image or video
 * files, it first shows a non-dismissible wait dialog, runs saveMediaItem on the IO dispatcher,
 * then cancels and clears the shared DialogUtils.dialog. It then inflates download_item bound to
 * the item and adds it to the builder's content view with the item title. An open-external option
 * is added when config.spopn is true and the file URI is non-empty, and a share option is added
 * for completed downloads.
 */
package com.code.app.view.download

import dialog.DialogUtils
import android.view.LayoutInflater
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import com.code.domain.app.model.MediaFile
import clipboard.ClipboardUtils
import com.bumptech.glide.e_2
import com.code.app.R
import com.code.app.downloader.model.DownloadStatus
import databinding.DownloadItemBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.ErrorLog
import media.MediaType
import selector.SelectorConfig

data class ShowItemSheet(private val fragment: DownloadListFragment, private val position: Int) {
    /**
     * View and dialog work runs on the caller's dispatcher, which withContext returns to once
     * saving ends.
     */
    suspend operator fun invoke() {
        val context = fragment.context ?: return
        val downloadAdapter = fragment.downloadAdapter ?: return
        val item = downloadAdapter.getItem(position) as DownloadItem? ?: return
        item.let {
            val fileUri = it.download.fileUri
            val mediaItem = MediaFile.fromDownload(fileUri, it
                .download.filePath)
            if (mediaItem.type == MediaType.IMAGE || mediaItem.type == MediaType.VIDEO) {
                DialogUtils.showMessageDialog(
                    context,
                    R.raw.save,
                    context.getString(R.string.title_saving_media),
                    true,
                    context.getString(R.string.text_please_wait),
                    dismissible = false,
                    null
                )
                withContext(Dispatchers.IO) {
                    saveMediaItem(mediaItem, it, context)
                }
                // A failure while cancelling is reported and ignored, and the shared reference is
                // cleared either way.
                try {
                    DialogUtils.dialog?.cancel()
                } catch (e: Throwable) {
                    ErrorLog.report()
                }
                DialogUtils.dialog = null
            }
            val config = SelectorConfig.config
            val inflater = LayoutInflater.from(fragment.requireContext())
            DownloadItemBinding.register()
            val binding =
                DataBindingUtil.inflate<ViewDataBinding>(
                    inflater,
                    R.layout.download_item,
                    null, false
                )
            // 1 is the binding variable id of the download item
            binding.setVariable(1, it)
            binding.executePendingBindings()
            val builder = e_2.g(fragment.requireActivity())
            builder.contentView?.addView(binding.root)
            builder.setTitle(it.download.title.orEmpty(), false)
            // The open option carries the position, while the share option carries the item
            // itself.
            if (config.spopn)
                item.let { openFile ->
                    if (openFile.download.fileUri.isNotEmpty()) {
                        builder.addOption(
                            R.string.text_open_external,
                            R.drawable.internet,
                            PositionAction(fragment, position)
                        )
                    }
                }
            if (it.download.status == DownloadStatus.COMPLETED) {
                builder.addOption(R.string.label_share, R.drawable.share, TypedAction(3, it, fragment))
            }
            builder.show(null)
        }
    }
}
