/*
 * Routes every user action on the download list screen to the fragment, its view model and its
 * downloader. Taps on a row open a completed file or report why it can't be opened, while long
 * presses and the select-all item start a multi-selection action mode during which row taps only
 * toggle selection and child buttons are ignored. Child buttons open option sheets, popup menus or
 * error dialogs, or dispatch pause, resume and retry actions for one download id. Toolbar items
 * build filter and sort sheets from the view model's current values, or dispatch batched actions
 * over every id the adapter holds. Each handler reads state from the fragment it was built with,
 * so it must only be called while that fragment exists.
 */
package com.code.app.view.download

import action.PauseDownload
import action.PauseDownloads
import action.ResumeDownload
import action.ResumeDownloads
import action.RetryDownload
import action.RetryDownloads
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import base.BaseListAdapter
import com.bumptech.glide.e_2
import com.code.app.R
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.SortOrder
import com.code.app.sheetview.SheetView
import com.code.app.view.more.MoreTabFragment
import com.code.app.view.more.settings.SettingsActivity
import com.code.domain.app.model.ContentSelector
import config.SelectorConfig
import dialog.DialogUtils
import app.util.AppUtils
import com.bumptech.glide.Glide
import com.stfalcon.imageviewer.listeners.OnDismissListener
import com.stfalcon.imageviewer.loader.ImageLoader
import listener.OnItemChildClickListener
import listener.OnItemClickListener
import listener.OnItemLongClickListener
import media.MediaItem
import app.bridge.DownloadMenuHandler
import base.Navigator
import result.PermissionCallback
import toast.ToastUtils
import java.io.File
import java.io.FileNotFoundException

/** The fragment's name for its click handler. */
typealias DownloadListCallbacks = DownloadListClickHandler

/**
 * Each listener interface is implemented on this one object, so it can be passed as the permission
 * callback, image loader, viewer dismiss listener, toolbar menu listener and row click listener,
 * all bound to the same fragment.
 */
class DownloadListClickHandler(
    val fragment: DownloadListFragment,
) : PermissionCallback<Boolean>,
    ImageLoader<MediaItem>,
    OnDismissListener,
    Toolbar.OnMenuItemClickListener,
    OnItemClickListener,
    OnItemLongClickListener,
    OnItemChildClickListener {
    /**
     * Only shows the result as a toast; a null result is formatted into the text as "null".
     */
    override fun onPermissionResult(isGranted: Boolean?) {
        // Returns quietly when the fragment is detached, because the toast needs an activity.
        val activity = fragment.activity ?: return
        ToastUtils.showText(activity, "Permission granted $isGranted")
    }

    /**
     * Images in the viewer are loaded through the same path as row thumbnails.
     */
    override fun loadImage(imageView: ImageView, image: MediaItem) = loadThumbnail(imageView, image)

    /** The viewer was closed. */
    override fun onDismiss() {
        // Clears the fragment's reference to the viewer.
        fragment.imageViewer = null
    }

    /**
     * Both arguments must be non-null whenever the fragment has an activity, because the not-null
     * assertions throw otherwise; when the fragment is detached nothing is loaded.
     */
    fun loadThumbnail(view: ImageView?, item: Any?) {
        val mediaItem = item as MediaItem?
        if (fragment.activity != null) {
            // The content uri is preferred, and the file path is used only when the item has no
            // uri.
            Glide.with(view!!).load(mediaItem!!.uri ?: mediaItem.path).into(view)
        }
    }

    override fun onItemClick(
        adapter: BaseListAdapter,
        view: View,
        position: Int,
    ) {
        // While the action mode is active, a tap toggles the row's selection instead of opening
        // it.
        if (fragment.actionMode != null) {
            fragment.toggleSelection(position)
            return
        }

        // A row that is not a DownloadDisplay is skipped, but focus is still returned to the list
        // below.
        val item = adapter.getItem(position) as? DownloadDisplay
        if (item != null) {
            // Completed downloads with a file are opened; completed ones without a file post the
            // not-found message through the view model, and any other status only shows a toast.
            if (item.update.status == DownloadStatus.COMPLETED) {
                if (item.update.hasFile()) {
                    fragment.openDownloadItem(position, view)
                } else {
                    fragment.viewModel.message.postValue(
                        fragment.getString(
                            R.string.error_file_not_found,
                        ),
                    )
                }
            } else {
                fragment.activity?.let { activity ->
                    ToastUtils.showTextRes(activity, R.string.error_local_file_not_found)
                }
            }
        }
        // Focus goes back to the list after every tap, so key navigation continues from the list.
        fragment.binding.recyclerView.requestFocus()
    }

    /** A long press starts the multi-selection with this row selected. */
    override fun onItemLongClick(adapter: BaseListAdapter, view: View, position: Int): Boolean {
        // The action mode is started only once, using the fragment's dataObserver as its callback;
        // later long presses just toggle more rows. Returning true reports the press as handled.
        if (fragment.actionMode == null) {
            fragment.activity?.startActionMode(fragment.dataObserver)
        }
        fragment.toggleSelection(position)
        return true
    }

    override fun onItemChildClick(
        adapter: BaseListAdapter,
        view: View,
        position: Int,
    ) {
        // Child buttons do nothing while rows are being selected.
        if (fragment.actionMode != null) return

        when (view.id) {
            R.id.btn_action_more_option -> {
                val downloadAdapter = fragment.downloadAdapter
                if (downloadAdapter != null) {
                    // A position with no item leaves the sheet unshown.
                    val item = downloadAdapter.getItem(position) as DownloadDisplay?
                    if (item != null) {
                        val activity = fragment.activity
                        if (activity != null) {
                            val sheet = e_2.g(activity)
                            val title = fragment.getString(
                                R.string.text_choose_an_option_for_this_file,
                                item.update.filePath,
                            )
                            // The title is built from the item's file path, so the user sees which
                            // file the sheet acts on.
                            sheet.setTitle(title, false)
                            // Codes 1 and 2 tell DownloadItemSheetAction which of the two delete
                            // options was picked; the same item and fragment are passed to both.
                            sheet.addItem(
                                R.string.text_delete_file_and_download_history,
                                R.drawable.ic_sheet_delete,
                                DownloadItemSheetAction(1, item, fragment),
                            )
                            sheet.addItem(
                                R.string.text_delete_download_history,
                                R.drawable.ic_sheet_delete_history,
                                DownloadItemSheetAction(2, item, fragment),
                            )
                            // Constant check, false in this build.
                            if ("twitch".contains("_kc")) {
                                val cancelText = activity.getString(R.string.text_cancel)
                                sheet.showInDialog(Pair(cancelText, null))
                            } else {
                                // With the constant check false, this branch is the one that runs,
                                // showing the sheet with rounded corners instead of inside a
                                // dialog.
                                sheet.setCornerRadius(16.0f)
                                sheet.show(null)
                            }
                        }
                    }
                }
            }

            R.id.btn_action_play_pause_resume -> {
                val downloadAdapter = fragment.downloadAdapter
                if (downloadAdapter != null) {
                    val item = downloadAdapter.getItem(position) as DownloadDisplay?
                    if (item != null) {
                        // The status decides the button's meaning: running downloads are paused,
                        // waiting or paused ones resumed, failed or cancelled ones retried, and
                        // completed ones get a sheet. Any status not listed does nothing.
                        when (item.update.status) {
                            DownloadStatus.STARTED,
                            DownloadStatus.CONNECTING,
                            DownloadStatus.DOWNLOADING,
                            -> {
                                // Only the item's id is sent, and the downloader acts on it by id.
                                fragment.viewModel.downloader
                                    .dispatch(PauseDownload(item.update.id))
                            }

                            DownloadStatus.PAUSED,
                            DownloadStatus.ADDED,
                            DownloadStatus.QUEUED,
                            DownloadStatus.PROCESSING,
                            -> {
                                fragment.viewModel.downloader
                                    .dispatch(ResumeDownload(item.update.id))
                            }

                            DownloadStatus.CANCELLED,
                            DownloadStatus.ERROR,
                            -> {
                                // A retry is followed by the queued message, because the negated
                                // constant check is true.
                                fragment.viewModel.downloader
                                    .dispatch(RetryDownload(item.update.id))

                                if (!"twitch".contains("_kc")) {
                                    fragment.viewModel.message.postValue(
                                        fragment.getString(R.string.success_resume_queued),
                                    )
                                }
                            }

                            DownloadStatus.COMPLETED -> {
                                val path = item.update.filePath
                                // The title warns when a stored path no longer exists on disk; an
                                // empty or null path and an existing file both get the open title.
                                // For example, a path whose file was removed outside the app gets
                                // the will-be-deleted title.
                                val res = if (!TextUtils.isEmpty(path)) {
                                    if (!File(path!!).exists()) {
                                        R.string.text_downloaded_file_will_be_deleted
                                    } else {
                                        R.string.text_open_downloaded_file
                                    }
                                } else {
                                    R.string.text_open_downloaded_file
                                }

                                val sheet = e_2.g(fragment.requireActivity())
                                sheet.setTitle(res)
                                // Code 0 selects the play option in DownloadItemSheetAction.
                                sheet.addItem(
                                    R.string.text_play,
                                    R.drawable.ic_hero_musical_note,
                                    DownloadItemSheetAction(0, item, fragment),
                                )
                                sheet.setCornerRadius(16.0f)
                                sheet.show(null)
                            }

                            else -> {}
                        }
                    }
                }
            }

            R.id.btn_media_actions -> {
                // The shared selector config is read once here and its spopn flag decides one menu
                // item's visibility.
                val appConfig = SelectorConfig.config
                val downloadAdapter = fragment.downloadAdapter
                if (downloadAdapter != null) {
                    val item = downloadAdapter.getItem(position) as DownloadDisplay?
                    if (item != null) {
                        val completed = item.update.status == DownloadStatus.COMPLETED

                        // The popup is inflated in a themed context so that it uses the popup
                        // overlay style; the same wrapper is reused for the icon helper below.
                        val ctxWrapper = ContextThemeWrapper(
                            fragment.context,
                            R.style.Theme_Reader_PopupOverlay,
                        )
                        val popup = PopupMenu(ctxWrapper, view)
                        popup.menuInflater.inflate(R.menu.menu_popup_media, popup.menu)

                        // The page url is preferred over the download url when looking up a
                        // selector for this item.
                        val selector = e_2.m(
                            fragment.requireContext(),
                            SelectorConfig.config,
                            item.update.pageUrl ?: item.update.url,
                        )

                        // A null selector or a null or empty repostIntent hides the metadata,
                        // embed and download items.
                        val isRepostAppAvailable = !selector?.repostIntent.isNullOrEmpty()

                        popup.menu.findItem(R.id.menu_media_metadata)?.setVisible(isRepostAppAvailable)
                        popup.menu.findItem(R.id.menu_media_embed)?.setVisible(isRepostAppAvailable)
                        popup.menu.findItem(R.id.menu_media_download)?.setVisible(isRepostAppAvailable)

                        popup.menu.findItem(R.id.menu_media_spopn_now)?.setVisible(appConfig.spopn)

                        // A missing path becomes an empty string, and a null extension is passed
                        // as empty, so the MIME lookup returns null for unknown types.
                        val extension = AppUtils.getFileExtension(item.update.filePath ?: "")
                        val mimeTypeFromExtension = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(extension ?: "")

                        // The content-pack item stays only for image MIME types. For example,
                        // "photo.jpg" maps to "image/jpeg" and keeps it, while "clip.mp4" maps to
                        // "video/mp4" and a null result becomes empty, and both hide it.
                        if (!mimeTypeFromExtension.orEmpty().contains("image/")) {
                            popup.menu.findItem(R.id.menu_media_generate_content_pack)?.setVisible(false)
                        }

                        // This runs after the visibility set above, so for unfinished downloads it
                        // overrides the config and selector results and hides every file-based
                        // item.
                        if (!completed) {
                            popup.menu.findItem(R.id.menu_media_edit_file)?.setVisible(false)
                            popup.menu.findItem(R.id.menu_media_spopn_now)?.setVisible(false)
                            popup.menu.findItem(R.id.menu_media_share)?.setVisible(false)
                            popup.menu.findItem(R.id.menu_media_repost)?.setVisible(false)
                            popup.menu.findItem(R.id.menu_media_metadata)?.setVisible(false)
                            popup.menu.findItem(R.id.menu_media_generate_content_pack)?.setVisible(false)
                            popup.menu.findItem(R.id.menu_media_cut)?.setVisible(false)
                        }

                        // The handler gets the position and item so that the chosen menu item can
                        // act on this row.
                        popup.setOnMenuItemClickListener(
                            DownloadMenuHandler(position, item, fragment),
                        )

                        if ("twitch".contains("_kc")) {
                            popup.show()
                        } else {
                            // A MenuPopupHelper over the same menu is used so that icons can be
                            // forced on; PopupMenu alone would not show them.
                            val helper = MenuPopupHelper(
                                ctxWrapper,
                                popup.menu as MenuBuilder,
                                view,
                                false,
                                R.attr.popupMenuStyle,
                                0,
                            )
                            helper.setForceShowIcon(true)
                            helper.show()
                        }
                    }
                }
            }

            R.id.btn_action_share -> {
                // This branch reads the item from the adapter passed to the callback rather than
                // from the fragment's downloadAdapter.
                fragment.shareDownload(adapter.getItem(position) as DownloadDisplay)
            }

            R.id.btn_sub_detail -> {
                val downloadAdapter = fragment.downloadAdapter
                if (downloadAdapter != null) {
                    val item = downloadAdapter.getItem(position) as DownloadDisplay?
                    val error = item?.update?.error
                    if (error != null) {
                        val message = error.message
                        // The cause is checked only when the error's own message is null. For
                        // example, a message "timeout" with a cause saying "File too large" is not
                        // treated as too large.
                        val isFileTooLarge = if (message != null) {
                            message.contains("File too large")
                        } else {
                            error.cause?.message?.contains("File too large") == true
                        }
                        if (isFileTooLarge) {
                            fragment.activity?.let { activity ->
                                DialogUtils.show(
                                    activity,
                                    null,
                                    ErrorDialogContent(R.string.file_too_large, R.string.error_file_too_large),
                                )
                            }
                        } else if (error is FileNotFoundException ||
                            error.cause is FileNotFoundException
                        ) {
                            fragment.activity?.let { activity ->
                                DialogUtils.show(
                                    activity,
                                    null,
                                    ErrorDialogContent(
                                        R.string.error_file_not_found,
                                        R.string.error_file_not_found_rescan_message,
                                    ),
                                )
                            }
                        }
                    }
                }
            }
        }
        // Focus returns to the list after every child button, including those that did nothing.
        fragment.binding.recyclerView.requestFocus()
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Automatic ad showing is turned off before any toolbar item is handled, whichever item it
        // is.
        fragment.adManager.get().setAutoShowEnabled(false)

        // Every branch returns false, including the detached-activity early returns.
        return when (item.itemId) {
            // Filter
            R.id.menu_filter -> {
                val sheet = e_2.g(fragment.requireActivity())
                // Radios sharing a group key form one exclusive choice, and the checked radio
                // mirrors the view model's current filter.
                sheet.setTitle(R.string.dialog_header_filter)
                sheet.addHeading(R.string.text_section_status)
                sheet.addRadio(
                    R.string.text_all,
                    fragment.viewModel.filterByStatus == DownloadStatus.UNKNOWN,
                    "group_filter_status",
                )
                sheet.addRadio(
                    R.string.text_active,
                    fragment.viewModel.filterByStatus == DownloadStatus.DOWNLOADING,
                    "group_filter_status",
                )
                sheet.addRadio(
                    R.string.text_completed,
                    fragment.viewModel.filterByStatus == DownloadStatus.COMPLETED,
                    "group_filter_status",
                )
                sheet.addRadio(
                    R.string.text_paused,
                    fragment.viewModel.filterByStatus == DownloadStatus.PAUSED,
                    "group_filter_status",
                )
                sheet.addRadio(
                    R.string.text_queued,
                    fragment.viewModel.filterByStatus == DownloadStatus.QUEUED,
                    "group_filter_status",
                )
                sheet.addRadio(
                    R.string.text_failed,
                    fragment.viewModel.filterByStatus == DownloadStatus.ERROR,
                    "group_filter_status",
                )

                sheet.addHeading(R.string.text_section_type)
                // File types are compared as integers: -1 for all, then 0 to 4 for video, audio,
                // image, document and archive in the order shown.
                sheet.addRadio(
                    R.string.text_all,
                    fragment.viewModel.filterByFileType == -1,
                    "group_filter_file_type",
                )
                sheet.addRadio(
                    R.string.text_video,
                    fragment.viewModel.filterByFileType == 0,
                    "group_filter_file_type",
                )
                sheet.addRadio(
                    R.string.text_audio,
                    fragment.viewModel.filterByFileType == 1,
                    "group_filter_file_type",
                )
                sheet.addRadio(
                    R.string.text_image,
                    fragment.viewModel.filterByFileType == 2,
                    "group_filter_file_type",
                )
                sheet.addRadio(
                    R.string.text_document,
                    fragment.viewModel.filterByFileType == 3,
                    "group_filter_file_type",
                )
                sheet.addRadio(
                    R.string.text_archive,
                    fragment.viewModel.filterByFileType == 4,
                    "group_filter_file_type",
                )
                // Code 3 tells DownloadListEventHandler that the choice came from the filter
                // sheet.
                sheet.onOptionSelected = DownloadListEventHandler(fragment, 3)
                sheet.setCornerRadius(16.0f)
                sheet.show(null)
                false
            }

            // Sort
            R.id.menu_sort -> {
                val sheet = e_2.g(fragment.requireActivity())
                sheet.setTitle(R.string.dialog_header_sort)
                sheet.addHeading(R.string.text_sort_by)
                sheet.addRadio(
                    R.string.text_name,
                    fragment.viewModel.sortBy == SortBy.NAME,
                    "sort_by",
                )
                sheet.addRadio(
                    R.string.text_modified,
                    fragment.viewModel.sortBy == SortBy.MODIFIED,
                    "sort_by",
                )
                sheet.addRadio(
                    R.string.text_size,
                    fragment.viewModel.sortBy == SortBy.SIZE,
                    "sort_by",
                )

                sheet.addHeading(R.string.text_section_order)
                sheet.addRadio(
                    R.string.text_descending,
                    fragment.viewModel.orderBy == SortOrder.DESC,
                    "sort_order",
                )
                sheet.addRadio(
                    R.string.text_ascending,
                    fragment.viewModel.orderBy == SortOrder.ASC,
                    "sort_order",
                )
                // Code 1 tells DownloadListEventHandler that the choice came from the sort sheet.
                sheet.onOptionSelected = DownloadListEventHandler(fragment, 1)
                sheet.setCornerRadius(16.0f)
                sheet.show(null)
                false
            }

            // Edit
            R.id.menu_edit -> {
                // The edit item calls startPlayback with no item.
                fragment.startPlayback(null)
                false
            }

            R.id.menu_select_all -> {
                // Selection mode is entered without choosing any row. Load-more is switched off
                // and every row is redrawn so that rows can show their selection state.
                fragment.activity?.startActionMode(fragment.dataObserver)
                val downloadAdapter = fragment.downloadAdapter
                if (downloadAdapter != null) {
                    downloadAdapter.loadMoreEnabled = false
                    downloadAdapter.notifyDataSetChanged()
                }
                false
            }

            R.id.menu_pause_all -> {
                val downloadAdapter = fragment.downloadAdapter
                if (downloadAdapter != null) {
                    // Every id the adapter currently holds is collected, whatever its status. An
                    // empty adapter dispatches an empty list.
                    val ids = ArrayList<Int>()
                    val count = downloadAdapter.getItemCount()
                    for (index in 0 until count) {
                        val downloadItem = downloadAdapter.getItem(index) as DownloadDisplay?
                        if (downloadItem != null) ids.add(downloadItem.update.id)
                    }
                    // The ids go out as one batched action rather than one action per download.
                    fragment.viewModel.downloader.dispatch(PauseDownloads(ids))
                }
                false
            }

            R.id.menu_resume_all -> {
                val downloadAdapter = fragment.downloadAdapter
                if (downloadAdapter != null) {
                    val ids = ArrayList<Int>()
                    val count = downloadAdapter.getItemCount()
                    for (index in 0 until count) {
                        val downloadItem = downloadAdapter.getItem(index) as DownloadDisplay?
                        if (downloadItem != null) ids.add(downloadItem.update.id)
                    }
                    // A batched resume, like the single retry, is followed by the queued message.
                    fragment.viewModel.downloader.dispatch(ResumeDownloads(ids))

                    if (!"twitch".contains("_kc")) {
                        fragment.viewModel.message.postValue(
                            fragment.getString(R.string.success_resume_queued),
                        )
                    }
                }
                false
            }

            R.id.menu_retry_all -> {
                val downloadAdapter = fragment.downloadAdapter
                if (downloadAdapter != null) {
                    val ids = ArrayList<Int>()
                    val count = downloadAdapter.getItemCount()
                    for (index in 0 until count) {
                        val downloadItem = downloadAdapter.getItem(index) as DownloadDisplay?
                        if (downloadItem != null) ids.add(downloadItem.update.id)
                    }
                    // The retry-all branch posts the same queued message as resume-all.
                    fragment.viewModel.downloader.dispatch(RetryDownloads(ids))

                    if (!"twitch".contains("_kc")) {
                        fragment.viewModel.message.postValue(
                            fragment.getString(R.string.success_resume_queued),
                        )
                    }
                }
                false
            }

            R.id.menu_connect_device -> {
                // A detached fragment stops here and nothing is shown.
                val context = fragment.activity ?: return false
                val sheet = e_2.g(context)
                sheet.setTitle(R.string.text_connect_to_device)
                sheet.addItem(
                    R.string.text_wifi_direct,
                    R.drawable.ic_hero_wifi,
                    DownloadListSheetAction(fragment, 3),
                )
                if ("twitch".contains("_kc")) {
                    val cancelText = context.getString(R.string.text_cancel)
                    sheet.showInDialog(Pair(cancelText, null))
                } else {
                    sheet.setCornerRadius(16.0f)
                    sheet.show(null)
                }
                false
            }

            R.id.menu_connect_tv -> {
                // A detached fragment stops here, as in the device branch.
                val context = fragment.activity ?: return false
                val sheet = e_2.g(context)
                sheet.setTitle(R.string.text_connect_to_tv)
                sheet.addItem(
                    R.string.text_wifi,
                    R.drawable.ic_hero_wifi,
                    DownloadListSheetAction(fragment, 1),
                )
                if ("twitch".contains("_kc")) {
                    val cancelText = context.getString(R.string.text_cancel)
                    sheet.showInDialog(Pair(cancelText, null))
                } else {
                    sheet.setCornerRadius(16.0f)
                    sheet.show(null)
                }
                false
            }

            R.id.menu_premium_settings -> {
                // A detached fragment stops here, as in the branches above.
                val context = fragment.activity ?: return false
                if ("twitch".contains("_kc")) {
                    val navigator = Navigator(context)
                    val fragmentManager = context.supportFragmentManager
                    val name = MoreTabFragment::class.java.name
                    val bundle = Bundle()
                    // The fragment is created through the fragment manager's factory by class
                    // name, with an empty arguments bundle, and then shown through the Navigator.
                    val moreFragment = context.supportFragmentManager.fragmentFactory
                        .instantiate(Fragment::class.java.classLoader!!, name)
                    moreFragment.arguments = bundle
                    navigator.showFragment(fragmentManager, moreFragment)
                } else {
                    // With the constant check false, the settings item opens SettingsActivity.
                    context.startActivity(
                        Intent(context, SettingsActivity::class.java),
                    )
                }
                false
            }

            R.id.menu_info -> {
                // The info sheet is built by the fragment.
                fragment.showInfoSheet()
                false
            }

            R.id.menu_reward -> {
                // A detached fragment stops here before the reward ad manager is asked to show the
                // profile.
                val context = fragment.activity ?: return false
                fragment.rewardAdManager.get().showRewardProfile(context)
                false
            }

            R.id.menu_subscribe -> {
                // Only the ad manager and the context are resolved here; no further action.
                fragment.adManager.get()
                fragment.requireContext()
                false
            }

            R.id.menu_twitch_spopn -> {
                // The selector is looked up for a fixed host string instead of for a row, and an
                // empty ContentSelector is used when none is found.
                val selector = e_2.m(fragment.requireContext(), SelectorConfig.config, "twitch.tv")
                fragment.launchRepostApp(selector ?: ContentSelector())
                false
            }

            else -> false
        }
    }
}
