/*
 * The callbacks the plain-file engine calls as a download moves through its states. Each call
 * receives the download's current RequestInfo.
 */
package fetch

import app.downloader.query.RequestInfo
import enums.DownloadError

/** Events of the plain-file download engine. */
interface FetchListener {
    fun onAdded(download: RequestInfo)
    fun onQueued(download: RequestInfo, waitingOnNetwork: Boolean)
    fun onWaitingNetwork(download: RequestInfo)
    fun onStarted(download: RequestInfo)
    /**
     * The ETA is in milliseconds and the speed in bytes per second.
     */
    fun onProgress(download: RequestInfo, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onPaused(download: RequestInfo)
    fun onResumed(download: RequestInfo)
    fun onCompleted(download: RequestInfo)
    fun onCancelled(download: RequestInfo)
    fun onRemoved(download: RequestInfo)
    fun onDeleted(download: RequestInfo)
    /**
     * error is the kind from enums.DownloadError; throwable is its cause and may be null.
     */
    fun onError(download: RequestInfo, error: DownloadError, throwable: Throwable?)
}
