/*
 * UNKNOWN also serves as the "all" filter in QueryResultTask and as the fallback for a stored
 * status that cannot be read.
 */
package com.code.app.downloader.model

/** Every state a download passes through, for plain files and HLS streams alike. */
enum class DownloadStatus {
    UNKNOWN,
    ADDED,
    QUEUED,
    STARTED,
    CONNECTING,
    DOWNLOADING,
    PAUSED,
    CANCELLING,
    CANCELLED,
    PREPROCESSING,
    PROCESSING,
    COMPLETED,
    ERROR,
    FAILED_UNKNOWN,
    STOPPED,
    DELETED,
    REMOVED
}
