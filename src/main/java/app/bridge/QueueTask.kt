/*
 * A Runnable that, when run on whatever thread executes it, passes one RequestInfo to the
 * DownloadExecutor's runDownload.
 */
package app.bridge

import app.downloader.query.RequestInfo
import engine.DownloadExecutor

/** Runs one download the priority processor started (kind 9: run [download] on [manager]). */
class QueueTask(private val kind: Int, private val download: RequestInfo, private val manager: DownloadExecutor) : Runnable {
    override fun run() {
        manager.runDownload(download)
    }
}
