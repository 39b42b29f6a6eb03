package com.code.app.view.download

import com.code.app.downloader.model.DownloadUpdate

/** One row of the Downloads list; [download] is replaced by each newer update of that download. */
class DownloadItem(var download: DownloadUpdate) {

    /** The same [download]; the list's click handler reads it under this name. */
    val update: DownloadUpdate
        get() = download
}

/** The click handler's name for a row of the Downloads list. */
typealias DownloadDisplay = DownloadItem
