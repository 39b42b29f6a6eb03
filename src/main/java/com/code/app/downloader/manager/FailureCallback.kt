/*
 * Single-method callback that receives the DownloadError of a failed engine operation.
 */
package com.code.app.downloader.manager

import enums.DownloadError

/** Error callback of an engine operation; it runs on the main thread. */
fun interface FailureCallback {
    fun call(error: DownloadError)
}
