/*
 * Holds one HLS download's settings and live state, and links the queue to the worker. start
 * builds an HlsDownloadWorker, which launches the job on the shared scope. The worker's outcome
 * comes back through complete, which sets the final status and tells the queue. The queue stops a
 * run by setting status and then cancelling job, and complete respects that order.
 */
package com.code.app.downloader.hls

import android.content.Context
import app.download.hls.DownloadInfo
import callbacks.CallbackAdapter
import com.code.app.downloader.model.DownloadStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import java.net.URL

/**
 * One HLS download of the queue: the stream at [streamUrl] into [outfile], optionally trimmed to
 * [startOffset]..[endOffset] (ms), at the variant nearest [bitrate]. [record] is its table row.
 */
class HlsDownloadTask(
    val context: Context,
    var id: Int,
    var outfile: String,
    var startOffset: Long,
    var endOffset: Long,
    var bitrate: Long,
    var streamUrl: URL?,
    var tmpFolderName: String?,
    val scope: CoroutineScope
) {
    /**
     * This is volatile because the queue writes it on the callers' threads while the worker's
     * coroutine reads and writes it on IO threads.
     */
    @Volatile
    var status: DownloadStatus = DownloadStatus.QUEUED

    var worker: HlsDownloadWorker? = null
    var job: Job? = null
    var record: DownloadInfo? = null
    var queue: HlsDownloadQueue? = null
    var error: Throwable? = null

    val isRunning: Boolean
        get() = job?.isActive == true

    /** Starts (or continues) the download unless it already runs. */
    fun start() {
        if (isRunning) return
        // Without a url the task completes at once with an error, so the queue gets an ERROR
        // finish without any job being launched.
        val url = streamUrl ?: return complete(IllegalStateException("No stream url"))
        status = DownloadStatus.STARTED
        error = null
        queue?.onStarted(this)
        // The adapter hands over (result, failure). A non-null failure wins, so complete gets
        // either the Throwable or the output path.
        val runner = HlsDownloadWorker(this, outfile, url, true, CallbackAdapter({ result: Any?, failure: Any? ->
            complete(failure ?: result)
        }, 0))
        worker = runner
        runner.execute()
    }

    /** Ends a run: [result] is the output path, or the Throwable it failed with. */
    fun complete(result: Any?) {
        // A status set by pause or drop wins over a late result, so a stopped run never turns into
        // COMPLETED or ERROR.
        if (status == DownloadStatus.PAUSED || status == DownloadStatus.CANCELLED ||
            status == DownloadStatus.DELETED || status == DownloadStatus.REMOVED
        ) {
            return
        }
        if (result is Throwable) {
            error = result
            status = DownloadStatus.ERROR
        } else {
            status = DownloadStatus.COMPLETED
        }
        queue?.onFinished(this)
    }
}
