package downloads

import com.code.app.downloader.manager.DownloadManager2
import com.code.app.downloader.model.DownloadSummary

/** Summary of every download the manager holds. */
fun DownloadManager2.getSummary(): DownloadSummary = getSummary(null)
