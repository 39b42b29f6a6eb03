/*
 * Holds a plain-file download's row and implements helpers.DownloadInfo for the engine, exposing
 * the file both as a path string and as a Uri.
 */
package app.downloader.query

import android.net.Uri
import enums.DownloadError
import enums.EnqueueAction
import enums.NetworkType
import enums.Priority
import enums.Status
import extras.ExtrasBundle
import java.io.File

/** One row of the `requests` table: a plain-file download and its progress. */
class RequestInfo : helpers.DownloadInfo {
    var id: Int = 0
    var namespace: String? = null
    var url: String? = null
    var file: String? = null
    var group: Int = 0
    var priority: Priority = Priority.NORMAL
    var headers: Map<String, String> = emptyMap()
    var writtenBytes: Long = 0L
    /**
     * Starts at -1; the listener's percent check only runs when this is above zero.
     */
    var totalBytes: Long = -1L
    /** Fetch's names for [writtenBytes] and [totalBytes]. */
    var downloaded: Long by this::writtenBytes
    /**
     * Delegating to the property references makes downloaded and total read and write the same
     * fields as writtenBytes and totalBytes, not copies.
     */
    var total: Long by this::totalBytes
    var status: Status = Status.NONE
    var error: DownloadError = DownloadError.NONE
    var networkType: NetworkType = NetworkType.ALL
    var created: Long = System.currentTimeMillis()
    var tag: String? = null
    var enqueueAction: EnqueueAction = EnqueueAction.REPLACE_EXISTING
    var identifier: Long = 0L
    var downloadOnEnqueue: Boolean = true
    var extras: ExtrasBundle = ExtrasBundle.EMPTY
    var autoRetryMaxAttempts: Int = 0
    var autoRetryAttempts: Int = 0

    /**
     * A null file gives an empty path.
     */
    override fun file(): String = file ?: ""

    override fun fileUri(): Uri {
        val path = file()
        return if (path.startsWith("content://") || path.startsWith("file://")) Uri.parse(path)
        else Uri.fromFile(File(path))
    }

    override fun extras(): ExtrasBundle = extras

    override fun toString(): String =
        "RequestInfo(id=$id, url=$url, file=$file, status=$status, written=$writtenBytes, total=$totalBytes, error=$error)"
}
