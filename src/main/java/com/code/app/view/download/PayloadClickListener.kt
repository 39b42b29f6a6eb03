/*
 * Handles the link sheet's Download button and two list actions. For type 0 it turns the sheet's
 * selected rows into final FileInfo entries, with the format chosen and the name and extension
 * settled, then checks every title and trim range and either asks for confirmation or queues the
 * files through the presenter; any failure stops the whole batch. Type 2 builds a ContentSelector
 * for a path and hands it to the fragment, and the remaining type shares the item the fragment's
 * image viewer currently shows.
 */
package com.code.app.view.download

import app.util.FileIntents
import android.view.View
import android.widget.EditText
import com.code.app.R
import com.code.app.downloader.model.FileInfo
import com.code.app.sheetview.SheetView
import com.code.domain.app.model.ContentSelector
import java.io.File
import java.io.Serializable
import java.util.ArrayList
import kotlin.jvm.internal.Ref
import media.MediaItem
import app.premium.SelectorConfig
import app.ui.dialog.FileSizeFormatter
import app.util.AppUtils

/**
 * One listener serves several clicks. The type decides the branch and what target and arg must be:
 * 0 takes a presenter and a Ref holding the URL string, 2 a DownloadListFragment and a path String,
 * any other value a DownloadListFragment and a list of MediaItem. A mismatched pair throws
 * ClassCastException on click.
 */
class PayloadClickListener(
    val target: Any?,
    val arg: Serializable?,
    val type: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (type) {
            0 -> {
                val presenter = target as DownloadPresenter
                // The URL is read from the Ref at click time, so a value set after construction is
                // used.
                val refUrl = arg as Ref.ObjectRef<*>
                // Text that is not a link ends the click with the sheet's message, before anything
                // is tracked or read.
                if (presenter.isSupportedUrl(refUrl.element as String?)) {
                    presenter.showUnsupportedUrl(refUrl.element as String?)
                    return
                }
                val url = refUrl.element as String?
                if (url != null) {
                    // The link is reported to the social interactor on every accepted click,
                    // before any row is checked.
                    presenter.socialInteractor.get().trackUrl(url)
                }
                val context = presenter.activity
                // Together with the next line this covers a released presenter: with no activity
                // or input view, nothing happens.
                context ?: return
                val inputView = presenter.inputView ?: return
                val validFiles = ArrayList<FileInfo>()
                val count = inputView.adapter.itemCount
                // Every adapter row is visited; only rows marked selected become downloads.
                for (i in 0 until count) {
                    val fileInfo = inputView.adapter.getItem(i)
                    if (fileInfo != null && fileInfo.isSelected) {
                        // For audio or video with a chosen format, the format entry itself is
                        // downloaded. A negative index falls back to the item. The parent's
                        // duration and trim values are written into the stored format object so
                        // the checks below see them.
                        val downloadInfo = if ((fileInfo.isVideo || fileInfo.isAudio) && fileInfo.formats != null && !fileInfo.formats!!.isEmpty() && fileInfo.selectedFormatIndex >= 0) {
                            // Use the selected format, carrying over the trim settings
                            fileInfo.formats!![fileInfo.selectedFormatIndex].apply {
                                duration = fileInfo.duration
                                isTrimEnabled = fileInfo.isTrimEnabled
                                trimStart = fileInfo.trimStart
                                trimEnd = fileInfo.trimEnd
                            }
                        } else {
                            fileInfo
                        }
                        // The download's own file name is kept only when its base is non-empty and
                        // equals the title. Otherwise the title, or fileName when the title is
                        // null, is used. Example: title "intro" and fileName "a.mp4" give
                        // "intro.mp4".
                        var file = File(FileSizeFormatter.sanitizeFileName(downloadInfo.fileName))
                        // Example of a kept name: fileName "intro.mp4" with title "intro" stays
                        // "intro.mp4". Both candidate names pass through sanitizeFileName first.
                        val baseName = file.nameWithoutExtension
                        val originalExt = file.extension
                        if (baseName.length <= 0 || fileInfo.title != baseName) {
                            file = File(FileSizeFormatter.sanitizeFileName(fileInfo.title ?: fileInfo.fileName))
                        }
                        // Spaces around the base name are trimmed, and the trimmed base also
                        // becomes the title.
                        val fileName = file.nameWithoutExtension.trim()
                        val ext = file.extension
                        downloadInfo.title = fileName
                        // The extension comes from the title-based name first, then from the
                        // original name. With neither, the bare name is kept.
                        if (ext.length > 0) {
                            downloadInfo.fileName = "$fileName.$ext"
                        } else if (originalExt.length > 0) {
                            downloadInfo.fileName = "$fileName.$originalExt"
                        } else {
                            downloadInfo.fileName = fileName
                        }
                        if (originalExt.length == 0 && ext.length == 0) {
                            // No extension anywhere: try one guessed from the URL
                            if (!downloadInfo.isFolder) {
                                if (File(downloadInfo.fileName).extension.length == 0) {
                                    // Only the extension of the guessed name is appended; the base
                                    // name chosen above stays.
                                    val guessedName = AppUtils.guessFileName(downloadInfo.url, null, null)
                                    if (guessedName.length > 0) {
                                        val guessedExt = File(guessedName).extension
                                        if (guessedExt.length > 0) {
                                            downloadInfo.fileName = downloadInfo.fileName + "." + guessedExt
                                        }
                                    }
                                }
                            }
                        }
                        // Each selected row adds exactly one entry: its chosen format or the row
                        // itself.
                        validFiles.add(downloadInfo)
                    }
                }
                // Nothing selected: show a toast and start nothing.
                if (validFiles.isEmpty()) {
                    presenter.showToast(R.string.msg_download_not_found)
                    return
                }
                // Titles longer than this integer resource fail the check below.
                val globalMaxDownloadSize = inputView.resources.getInteger(R.integer.max_download_size)
                // The messages put on failing rows: msg_empty_filename for an empty title,
                // msg_overwrite_filename for a title that is too long, and msg_duplicate_filename
                // for a bad trim range.
                val maxDownloadSize = inputView.resources.getString(R.string.msg_empty_filename)
                val msgOverwriteFilename = inputView.resources.getString(R.string.msg_overwrite_filename)
                val msgEntity = inputView.resources.getString(R.string.msg_duplicate_filename)
                // Holds the first item that fails, for scrolling and focus. The flag is set if any
                // item fails.
                var firstHighestSize: FileInfo? = null
                var nohasHighestSize = false
                // Every file is checked, not just those up to the first failure, so each failing
                // row gets its own message.
                for (fileInfo in validFiles) {
                    val title = fileInfo.title
                    // Checks run in this order: empty title, too-long title, bad trim range. Only
                    // the first failing check sets its message.
                    val hasError = if (title == null || title.length == 0) {
                        if (firstHighestSize == null) {
                            firstHighestSize = fileInfo
                        }
                        fileInfo.errorMessage = maxDownloadSize
                        true
                    } else if (fileInfo.title!!.length > globalMaxDownloadSize) {
                        if (firstHighestSize == null) {
                            firstHighestSize = fileInfo
                        }
                        fileInfo.errorMessage = msgOverwriteFilename
                        true
                    } else if (fileInfo.isTrimEnabled && fileInfo.duration > 0L) {
                        val trimStart = fileInfo.trimStart
                        val trimEnd = fileInfo.trimEnd
                        // Trim end must lie after the start and within the duration
                        if (trimEnd in 1L..trimStart || fileInfo.trimEnd > fileInfo.duration) {
                            if (firstHighestSize == null) {
                                firstHighestSize = fileInfo
                            }
                            fileInfo.errorMessage = msgEntity
                            true
                        } else {
                            false
                        }
                    } else {
                        false
                    }
                    if (hasError) {
                        nohasHighestSize = true
                    }
                }

                if (nohasHighestSize) {
                    // Rebinds the rows so the error messages set above become visible.
                    inputView.adapter.notifyDataSetChanged()
                }
                if (firstHighestSize != null) {
                    // When the item is not in the adapter list, indexOf gives -1 and the scroll is
                    // skipped.
                    val fileIndex = inputView.adapter.items.indexOf(firstHighestSize)

                    if (fileIndex >= 0) {
                        if (fileIndex < inputView.adapter.items.size) {
                            // The first failing row is the earliest in validFiles, which follows
                            // the adapter's order.
                            inputView.fileListView.scrollToPosition(fileIndex)
                            // The row may not be laid out yet right after scrollToPosition. In
                            // that case no holder is found and focus is not requested.
                            val holder = inputView.fileListView.findViewHolderForAdapterPosition(fileIndex)
                            if (holder != null) {
                                val filenameView = holder.itemView.findViewById<EditText>(R.id.etDownloadFilename)
                                filenameView?.requestFocus()
                            }
                        }
                    }
                }
                // One failing item blocks the whole batch.
                if (nohasHighestSize) {
                    // Nothing is queued and the sheet stays open, since dismissDialogs is reached
                    // only in the else branch.
                    presenter.showToast(R.string.msg_confirm_filename)
                } else {
                    // Check for supported URLs
                    for (fileInfo in validFiles) {
                        // Cannot download supported url, Show warning && abandon it!
                        if (fileInfo.isBlocked || presenter.isSupportedUrl(fileInfo.url)) {
                            // One blocked or matching URL cancels the download of every file.
                            presenter.showToast(R.string.msg_url_not_supported)
                            return
                        }
                    }

                    for (fileInfo in validFiles) {
                        // This runs only after the host and link check has passed, so a blocked
                        // link's toast takes precedence over an invalid name's.
                        if (fileInfo.isInvalid) {
                            presenter.showToast(R.string.msg_invalid_download_filename)
                            return
                        }
                    }

                    // The sheet is shown unless this preference is true. The default, false,
                    // asks first.
                    val skipConfirm = presenter.preferences.get().getBoolean(presenter.context.getString(R.string.pref_skip_confirm), false)
                    // In both branches the input sheet then closes through dismissDialogs, and its
                    // dismiss listener stops any running lookup.
                    if (!skipConfirm) {
                        val iSheetView = com.bumptech.glide.e_2.g(context)
                        iSheetView.setTitle(R.string.title_download_confirm)
                        // The message is formatted with the saved folder as stored and with its
                        // display form from downloadPath.
                        val message = context.getString(
                            R.string.msg_download_confirm,
                            presenter.savedPath,
                            presenter.downloadPath
                        )
                        iSheetView.setMessage(message)
                        // Three entries follow, Download, Download All (kind 1) and Cancel (kind
                        // 2), each bound to the same checked files.
                        iSheetView.addItem(
                            R.string.label_download,
                            R.drawable.ic_file_download_done,
                            SheetActionListener(presenter, context, validFiles),
                        )
                        // Set up the "Download All" option
                        iSheetView.addItem(
                            R.string.action_download_all,
                            R.drawable.sl_checked,
                            SheetActionListener(presenter, validFiles, context, 1),
                        )
                        iSheetView.addItem(
                            presenter.uiContext.getString(R.string.label_cancel),
                            R.drawable.ic_close,
                            SheetActionListener(presenter, validFiles, context, 2)
                        )
                        iSheetView.setSpacing(16.0f)
                        iSheetView.show(null)
                    } else {
                        // With confirmation skipped, the files go straight to the access check and
                        // the queue, into savedPath.
                        presenter.requestPermissionsAndDownload(
                            validFiles,
                            presenter.savedPath,
                            context
                        )
                    }
                    // Dismiss dialogs
                    presenter.dismissDialogs()
                }
            }
            2 -> {
                val fragment = target as DownloadListFragment
                val path = arg as String
                // requireContext throws if the fragment is no longer attached at click time.
                val context = fragment.requireContext()
                // A null result falls back to an empty ContentSelector.
                val contentSelector = com.bumptech.glide.e_2.m(context, SelectorConfig.config, path) ?: ContentSelector()
                // The selector handed to the fragment is never null here.
                fragment.launchRepostApp(contentSelector)
            }
            else -> {
                val fragment = target as DownloadListFragment
                // Every element must be a MediaItem for the cast below to work.
                val items = arg as ArrayList<*>
                val viewer = fragment.imageViewer
                // With no open viewer, or once the fragment has no activity, the click does
                // nothing.
                if (viewer != null) {
                    // The position indexes items, so items must match the viewer's list and order.
                    val currentPosition = viewer.currentPosition()
                    val host = fragment.activity
                    if (host != null) {
                        // Shares the path of the viewer's current item with a SEND intent.
                        FileIntents.send(
                            host,
                            (items[currentPosition] as MediaItem).path,
                            "android.intent.action.SEND",
                            null,
                            null,
                            null
                        )
                    }
                }
            }
        }
    }
}
