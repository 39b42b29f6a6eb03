/*
 * Single-id requests wrap their id in a one-item list, so whatever handles them reads every form
 * through ids alone.
 */
package action

/** A user action on downloads, handed to Downloader.dispatch. */
sealed class DownloadRequest(val ids: List<Int>)

class PauseDownload(id: Int) : DownloadRequest(listOf(id))
class ResumeDownload(id: Int) : DownloadRequest(listOf(id))
class RetryDownload(id: Int) : DownloadRequest(listOf(id))
class PauseDownloads(ids: List<Int>) : DownloadRequest(ids)
class ResumeDownloads(ids: List<Int>) : DownloadRequest(ids)
class RetryDownloads(ids: List<Int>) : DownloadRequest(ids)
