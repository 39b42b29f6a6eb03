/*
 * Forwards copying one download record's columns into another to AppUtils, callable statically
 * from Java.
 */
package app.downloader.util

import app.downloader.query.RequestInfo
import app.util.AppUtils

object DownloadInfoCopier {
    /** Copies every column of [src] into [dst] ([AppUtils.copyDownloadInfo]). */
    @JvmStatic
    fun copy(src: RequestInfo, dst: RequestInfo) = AppUtils.copyDownloadInfo(src, dst)
}
