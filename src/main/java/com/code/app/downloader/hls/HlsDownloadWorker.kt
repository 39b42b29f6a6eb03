/*
 * Launches one HLS run as a coroutine on the task's scope and turns its outcome into exactly one
 * callback call, or none when the run was cancelled. The returned job is stored on the task, where
 * isRunning and the queue's pause and drop act on it. Progress from HlsDownloadCoroutine passes
 * through a lock on the task into the queue's listeners.
 */
package com.code.app.downloader.hls

import callbacks.CallbackAdapter
import com.code.app.downloader.model.DownloadStatus
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.net.URL
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs on the task's scope. With [download] it downloads the stream into [outfile] and passes
 * (outfile, null) or (null, error) to [callback]; without, it only reads the playlist at [url]
 * and passes (playlist, null) or (null, error).
 */
class HlsDownloadWorker(
    private val task: HlsDownloadTask,
    private val outfile: String,
    private val url: URL,
    private val download: Boolean,
    private val callback: CallbackAdapter
) {
    fun execute() {
        task.job = task.scope.launch {
            if (!download) {
                try {
                    val downloader = HlsDownloader(task)
                    val playlist = downloader.fetchPlaylist(url)
                    callback(playlist, null)
                } catch (e: Throwable) {
                    // Cancellation is rethrown, so a cancelled job ends as cancelled instead of
                    // reporting an error.
                    if (e is CancellationException) throw e
                    callback(null, e)
                }
                return@launch
            }
            val downloader = HlsDownloader(task)
            val progress = ProgressCallback { fraction, speed, bytes, total, current, count, offset ->
                // A pause or removal that came first keeps its state: a batch that ends after it reports nothing.
                synchronized(task) {
                    // pause sets the state and cancels the job while holding this same lock, so
                    // this check sees that cancellation.
                    if (!isActive) return@ProgressCallback
                    // The status becomes DOWNLOADING only at the first progress report; until then
                    // it stays STARTED.
                    task.status = DownloadStatus.DOWNLOADING
                    task.queue?.onProgress(task, fraction, speed, bytes, total)
                }
            }
            try {
                // The segment batches run in a scope of their own: a segment that still fails after
                // its retries ends the run with its error instead of cancelling the task's job.
                val result = coroutineScope { HlsDownloadCoroutine(downloader, progress, outfile, url, task.tmpFolderName).run(this) }
                callback(result, null)
            } catch (e: CancellationException) {
                // Paused, cancelled or removed: the queue already set the state.
            } catch (e: Throwable) {
                callback(null, e)
            }
        }
    }
}
