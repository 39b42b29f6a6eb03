package query

import com.code.app.downloader.model.DownloadSummary

/** Asks the downloader for the counts of all downloads; [callback] gets them. */
class DownloadCountQuery(val callback: ((DownloadSummary) -> Unit)? = null)
