/*
 * Immutable counts produced by the manager's getSummary. The extra getters only alias the
 * constructor values, so both names always agree. RefreshCallback reads downloading and queued to
 * decide whether the summary notification stays.
 */
package com.code.app.downloader.model

/** Counts and byte totals over a list of downloads (the summary line and notifications). */
data class DownloadSummary(
    val total: Int = 0,
    val completed: Int = 0,
    val failed: Int = 0,
    val downloading: Int = 0,
    val paused: Int = 0,
    val totalSize: Long = 0L,
    val downloadedSize: Long = 0L,
    val queued: Int = 0
) {
    // The names the download worker reads.
    val totalCount: Int get() = total
    val queuedCount: Int get() = queued
    val completedCount: Int get() = completed
    val runningCount: Int get() = downloading
    val failedCount: Int get() = failed
    val downloadedBytes: Long get() = downloadedSize
    val totalBytes: Long get() = totalSize
}
