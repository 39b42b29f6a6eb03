package com.code.app.view.download

import com.code.app.downloader.model.DownloadUpdate

/** One row of the Downloads list; [download] is replaced by each newer update of that download. */
class DownloadItem(var download: DownloadUpdate)
