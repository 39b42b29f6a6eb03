/*
 * Receives the media scanner's completion callback and only writes the scanned path and the
 * content uri it got to the debug log.
 */
package com.code.app.downloader

import android.media.MediaScannerConnection
import android.net.Uri
import timber.log.Timber

/** Logs the media store's answer for a scanned download. */
class MediaScanListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        Timber.d("Scanned %s: %s", path, uri)
    }
}
