/*
 * Single-method interface the HLS downloader reports batch progress through; the worker's lambda
 * forwards it to the queue.
 */
package com.code.app.downloader.hls

/** Progress of an HLS download: done fraction, bytes per second, bytes done/estimated, segments. */
fun interface ProgressCallback {
    fun onProgress(
        progress: Float,
        speed: Long,
        downloadedBytes: Long,
        totalBytes: Long,
        current: Int,
        count: Int,
        outputOffset: Long
    )
}
