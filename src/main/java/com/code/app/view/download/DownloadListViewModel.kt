/*
 * Keeps an in-memory copy of downloads read page by page from the download manager, and
 * republishes a filtered, sorted view of it whenever a page, a summary or a filter change arrives.
 * The manager callbacks here move onto the main thread before touching originalList, summary or
 * the LiveData, so those are changed only there. setup must run before reload, fetch or
 * loadSummary, which read the lateinit fields.
 */
package com.code.app.view.download

import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import base.BaseViewModel
import com.code.app.downloader.manager.DownloadManager2
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadSummary
import com.code.app.downloader.model.DownloadUpdate
import com.code.app.downloader.model.SortOrder
import java.io.File
import mapper.DownloadItemMapper

/**
 * The Downloads list: pages of downloads read from the manager into [originalList], shown through
 * `reset` after the status / file type filter and the sort, and the [summary] over all downloads
 * that comes with each page.
 */
class DownloadListViewModel : BaseViewModel<Int, DownloadStatus, List<DownloadItem>>() {
    lateinit var preferences: SharedPreferences
    lateinit var downloader: DownloadManager2

    /** UNKNOWN shows every status. */
    var filterByStatus = DownloadStatus.UNKNOWN
    /** -1 all, 0 video, 1 audio, 2 image, 3 document, 4 archive. */
    var filterByFileType = -1
    var sortBy = SortBy.MODIFIED
    var orderBy = SortOrder.DESC
    var summary = DownloadSummary()
    val originalList: MutableList<DownloadItem> = ArrayList()

    private val mainHandler = Handler(Looper.getMainLooper())

    fun setup(preferences: SharedPreferences, downloader: DownloadManager2) {
        this.preferences = preferences
        this.downloader = downloader
    }

    override fun reload() {
        // postValue works from any thread; the flag clears when the first page arrives.
        refreshing.postValue(true)
        load(0)
    }

    /** Loads the next page after the rows already read. */
    override fun fetch() {
        // The offset is the count already held: with 20 rows held, the next query starts at 20.
        load(originalList.size)
    }

    private fun load(offset: Int) {
        downloader.queryDownloads(false, offset, PAGE_SIZE) { result, loaded ->
            val updates = (result as? List<*>)?.filterIsInstance<DownloadUpdate>() ?: emptyList()
            mainHandler.post {
                // Offset 0 means a reload, so the old rows go only once the first page has
                // arrived.
                if (offset == 0) originalList.clear()
                for (update in updates) {
                    // Rows are keyed by download id; an id already held is skipped, so overlapping
                    // pages add no duplicate rows.
                    if (originalList.none { it.download.id == update.id }) {
                        originalList.add(DownloadItemMapper.toDownloadItem(update))
                    }
                }
                (loaded as? DownloadSummary)?.let { summary = it }
                filterDownloads()
                refreshing.value = false
                loadMoreComplete.value = true
                // A short page marks the end: pages of 20, 20 and then 7 rows stop further loading
                // after the third.
                if (updates.size < PAGE_SIZE) loadMoreEnd.value = true
            }
        }
    }

    /** Reads the counts over every download again; the list is shown anew with them. */
    fun loadSummary() {
        // A limit of 0 asks only for the counts, and the rows argument is ignored.
        downloader.queryDownloads(false, 0, 0) { _, loaded ->
            val counts = loaded as? DownloadSummary ?: return@queryDownloads
            mainHandler.post { onSummaryLoaded(this, { filterDownloads() }, counts) }
        }
    }

    /** Applies the status and file type filter and the sort to [originalList] and shows the result. */
    fun filterDownloads() {
        val comparator: Comparator<DownloadItem> = when (sortBy) {
            // Names are compared in lowercase, so "b" and "B" sort together.
            SortBy.NAME -> compareBy { displayName(it.download).lowercase() }
            SortBy.SIZE -> compareBy { it.download.totalBytes }
            SortBy.MODIFIED -> compareBy { it.download.createdAt }
        }
        val list = originalList
            .filter { matchesStatus(it.download) && matchesFileType(it.download) }
            .sortedWith(if (orderBy == SortOrder.ASC) comparator else comparator.reversed())
        // Setting value directly means this must run on the main thread.
        reset.value = list
    }

    private fun matchesStatus(download: DownloadUpdate): Boolean = when (filterByStatus) {
        DownloadStatus.UNKNOWN -> true
        // Example: the DOWNLOADING filter matches STARTED, CONNECTING, DOWNLOADING and PROCESSING,
        // QUEUED also takes ADDED, and ERROR also takes CANCELLED.
        DownloadStatus.DOWNLOADING -> download.status in ACTIVE
        DownloadStatus.QUEUED -> download.status == DownloadStatus.QUEUED || download.status == DownloadStatus.ADDED
        DownloadStatus.ERROR -> download.status == DownloadStatus.ERROR || download.status == DownloadStatus.CANCELLED
        else -> download.status == filterByStatus
    }

    private fun matchesFileType(download: DownloadUpdate): Boolean {
        if (filterByFileType < 0) return true
        // The extension comes from the file path, else the file name, else the URL.
        val extension = File(download.filePath.ifEmpty { download.fileName ?: download.url }).extension.lowercase()
        // The stored MIME type wins; otherwise it is guessed from the extension, and an unknown
        // one leaves an empty string that can only give type 3 or 4.
        val mime = download.mimeType ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: ""
        return fileType(mime, extension) == filterByFileType
    }

    private fun fileType(mime: String, extension: String): Int = when {
        // HLS playlist types containing mpegurl count as video. Example: "application/zip" with
        // extension zip gives 4, and a pdf gives 3.
        mime.startsWith("video/") || mime.contains("mpegurl", true) -> 0
        mime.startsWith("audio/") -> 1
        mime.startsWith("image/") -> 2
        extension in ARCHIVES -> 4
        else -> 3
    }

    private fun displayName(download: DownloadUpdate): String =
        download.title ?: download.displayName ?: File(download.filePath).name

    companion object {
        /**
         * Also the threshold below which load marks the end of the list.
         */
        const val PAGE_SIZE = 20
        private val ACTIVE = setOf(
            DownloadStatus.STARTED, DownloadStatus.CONNECTING, DownloadStatus.DOWNLOADING, DownloadStatus.PROCESSING
        )
        private val ARCHIVES = setOf("zip", "rar", "7z", "tar", "gz", "bz2", "xz")

        /** Stores the summary and hands it on. */
        @JvmStatic
        fun onSummaryLoaded(viewModel: DownloadListViewModel, callback: (Any?) -> Any?, summary: DownloadSummary) {
            viewModel.summary = summary
            callback(summary)
        }

        /** Reads the list again from the manager. */
        @JvmStatic
        fun refreshList(viewModel: DownloadListViewModel) {
            viewModel.reload()
        }
    }
}
