package app.downloader.util

import app.downloader.query.RequestInfo

object DownloadInfoCopier {
    /** Copies every column of [src] into [dst]. */
    @JvmStatic
    fun copy(src: RequestInfo, dst: RequestInfo): RequestInfo {
        dst.id = src.id
        dst.namespace = src.namespace
        dst.url = src.url
        dst.file = src.file
        dst.group = src.group
        dst.priority = src.priority
        dst.headers = src.headers
        dst.writtenBytes = src.writtenBytes
        dst.totalBytes = src.totalBytes
        dst.status = src.status
        dst.error = src.error
        dst.networkType = src.networkType
        dst.created = src.created
        dst.tag = src.tag
        dst.enqueueAction = src.enqueueAction
        dst.identifier = src.identifier
        dst.downloadOnEnqueue = src.downloadOnEnqueue
        dst.extras = src.extras
        dst.autoRetryMaxAttempts = src.autoRetryMaxAttempts
        dst.autoRetryAttempts = src.autoRetryAttempts
        return dst
    }
}
