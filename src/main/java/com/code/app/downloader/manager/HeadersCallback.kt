/*
 * Handles the result of a header probe in one of two modes, fixed by which constructor built the
 * object. In lookup mode ([lambda] set), it turns the headers and length into a FileInfo and hands
 * that, or the error, to the lambda, and does nothing else. In add mode ([update] and [data] set),
 * it records the file name, mime type and size on the update and launches PrepareDownloadTask on
 * the manager's scope; on error it marks the update and notifies listeners with ERROR.
 * HeaderResultCallback turns the engine's success and failure callbacks into this same
 * three-argument call.
 */
package com.code.app.downloader.manager

import app.util.Action
import com.code.app.downloader.DownloadLambda
import com.code.app.downloader.model.DownloadData
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadUpdate
import com.code.app.downloader.model.FileInfo
import enums.DownloadError
import httpdownload.UrlInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * Receives a url probe as (response headers, content length, error). For a download being added
 * ([update], [data]) it names the file from the headers and goes on with [PrepareDownloadTask];
 * for a lookup ([lambda]) it passes the file's [FileInfo] (or the error) on.
 */
class HeadersCallback private constructor(
    private val manager: DownloadManager2,
    private val update: DownloadUpdate?,
    private val data: DownloadData?,
    private val lambda: DownloadLambda?,
    private val url: String?,
    private val fileUid: String?
) : (Any?, Any?, Any?) -> Unit {

    /**
     * Add mode: lambda, url and fileUid stay null, so invoke always takes the update branch.
     */
    constructor(manager: DownloadManager2, update: DownloadUpdate, data: DownloadData) :
        this(manager, update, data, null, null, null)

    /**
     * Lookup mode: update and data stay null, so invoke always ends in a call of the lambda.
     */
    constructor(lambda: DownloadLambda, url: String, manager: DownloadManager2, fileUid: String) :
        this(manager, null, null, lambda, url, fileUid)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(headers: Any?, contentLength: Any?, error: Any?) {
        // Missing headers become an empty map, so name and content type resolution still run.
        val responseHeaders = (headers as Map<String, List<String>>?) ?: emptyMap()
        // A missing length becomes -1, which the code below treats as unknown.
        val length = contentLength as Long? ?: -1L
        if (lambda != null) {
            if (error != null) {
                lambda.invoke(null, error)
                return
            }
            val requestUrl = url ?: ""
            // Only the media type is kept: "video/mp4; codecs=avc1" gives "video/mp4".
            val mime = DownloadManager2.getContentType(responseHeaders).substringBefore(';').trim()
            val info = FileInfo()
            info.url = requestUrl
            info.source = fileUid
            info.fileName = DownloadManager2.resolveFileName(requestUrl, responseHeaders)
            info.title = File(info.fileName).nameWithoutExtension
            info.extension = File(info.fileName).extension
            info.mimeType = mime
            // An unknown length of -1 is stored as size 0.
            info.fileSize = maxOf(length, 0L)
            info.sizeValue = info.fileSize
            info.isVideo = mime.startsWith("video/")
            info.isAudio = mime.startsWith("audio/")
            info.isFetched = true
            lambda.invoke(info, null)
            return
        }
        // With neither a lambda nor an update there is nothing to report.
        val download = update ?: return
        if (error != null) {
            download.error = error as Throwable
            DownloadManager2.notifyListeners(manager, DownloadStatus.ERROR, download)
            return
        }
        val fileName = DownloadManager2.resolveFileName(download.url, responseHeaders)
        val mimeType = DownloadManager2.getContentType(responseHeaders).substringBefore(';').trim()
        download.fileName = fileName
        download.mimeType = mimeType
        // A length of 0 or -1 leaves totalBytes as it was, which is -1 on a fresh DownloadUpdate.
        if (length > 0L) download.totalBytes = length
        // Preparation touches files and the queue, so it runs on Dispatchers.IO; the resolved name
        // and mime type are passed on rather than read again from the headers.
        manager.scope.launch(Dispatchers.IO, block = PrepareDownloadTask(manager, data!!, fileName, download, mimeType))
    }
}

/** Turns the engine's probe result (kind 1) or failure (kind 0) into a call of [lambda]. */
class HeaderResultCallback(private val lambda: (Any?, Any?, Any?) -> Unit, private val kind: Int) :
    Action, FailureCallback {

    override fun call(result: Any?) {
        val info = result as UrlInfo
        lambda(info.headers, info.contentLength, null)
    }

    override fun call(error: DownloadError) {
        // An error without a throwable is wrapped in an Exception named after the error, so on
        // failure the lambda always gets a non-null third argument.
        lambda(null, null, error.throwable ?: Exception(error.name))
    }
}
