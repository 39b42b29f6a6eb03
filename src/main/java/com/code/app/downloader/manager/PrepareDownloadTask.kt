package com.code.app.downloader.manager

import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import app.download.hls.DownloadInfo
import app.downloader.query.DownloadQueryHandler
import app.downloader.query.Request
import app.util.AppUtils
import com.code.app.downloader.model.DownloadData
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadUpdate
import enums.NetworkType
import extras.ExtrasBundle
import kotlinx.coroutines.CoroutineScope
import results.DownloadMapper
import java.io.File

/**
 * Second step of adding a download: fixes the target file in the chosen folder, gives the update
 * its id and queues it, on the HLS queue for a playlist, else on the engine. A failed enqueue goes
 * through DownloadQueryHandler kind 3 (the update's error).
 */
class PrepareDownloadTask(
    private val manager: DownloadManager2,
    private val data: DownloadData,
    private val fileName: String,
    private val update: DownloadUpdate,
    private val mimeType: String
) : suspend (CoroutineScope) -> Unit {

    /**
     * Exceptions are caught here so a failure reaches observers as an ERROR update instead of
     * leaving the launched coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            prepare()
        } catch (e: Exception) {
            update.markFailed(e)
            DownloadManager2.notifyListeners(manager, DownloadStatus.ERROR, update)
        }
    }

    private fun prepare() {
        val isHls = DownloadManager2.isHlsUrl(update.url, data.filePath, mimeType)
        // The name comes from the headers, then from data.fileName, then from the last segment of
        // data.filePath.
        var name = fileName.ifEmpty { data.fileName ?: File(data.filePath).name }
        // The segments of a stream are joined into one video file.
        if (isHls) name = File(name).nameWithoutExtension + ".mp4"
        // The folder comes from the chosen folder, then from the parent of data.filePath, then
        // from the configured download location, else it is empty.
        val folder = data.folderPath ?: File(data.filePath).parent ?: manager.config.downloadLocation ?: ""
        val mime = mimeType.ifEmpty {
            data.mimeType ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(name).extension) ?: ""
        }
        // For example, an HLS request with filePath "/sdcard/Download/clip.m3u8" and header name
        // "index.m3u8" gets folder "/sdcard/Download", name "index.mp4" and path
        // "/sdcard/Download/index.mp4". A non-HLS filePath with an extension is used as given.
        var path = when {
            folder.startsWith("content://") -> createDocument(folder, name, mime)
            File(data.filePath).extension.isNotEmpty() && !isHls -> data.filePath
            else -> File(folder, name).absolutePath
        }
        // A path that a file or another download already holds gives the next free name: "index(1).mp4".
        while (!path.startsWith("content://") && (File(path).exists() || manager.downloadQueue.any { it.filePath == path })) {
            path = AppUtils.getUniqueFilePath(path)
            name = File(path).name
        }
        update.filePath = path
        // A content uri does not show the plain file name, so the chosen name is kept for it.
        update.fileName = if (path.startsWith("content://")) name else File(path).name
        update.mimeType = mime
        if (update.title == null) update.title = File(name).nameWithoutExtension
        // The id is the one a Request for this url and path carries. Any queue entry with that id
        // is dropped first, so the queue holds one update per id.
        update.id = Request(update.url, path).id
        manager.downloadQueue.removeAll { it.id == update.id }
        manager.downloadQueue.add(update)

        if (isHls) {
            // The joined output is one mp4, so the record's mime type is fixed to "video/mp4"; a
            // bitrate of 0 is stored as null.
            val record = DownloadInfo(
                uid = update.id,
                url = update.url,
                origUrl = update.pageUrl,
                title = update.title,
                file = path,
                thumbnail = update.thumbnailUrl,
                groupUid = update.groupId,
                mimeType = "video/mp4",
                bandwidth = update.bitrate.takeIf { it > 0L }
            )
            // Observers get ADDED before the record is handed to the HLS queue, so that queue's
            // events find this update in downloadQueue.
            DownloadManager2.notifyListeners(manager, DownloadStatus.ADDED, update)
            manager.getHlsManager().add(record)
            return
        }

        val request = Request(update.url, path)
        // The data's headers go in first; its User-Agent and Referer then override entries of the
        // same name, and the config's User-Agent is used only when none was set.
        data.headers?.let { request.headers.putAll(it) }
        data.userAgent?.let { request.headers["User-Agent"] = it }
        data.referer?.let { request.headers["Referer"] = it }
        manager.config.userAgent?.let { request.headers.putIfAbsent("User-Agent", it) }
        request.networkType = if (manager.config.onlyWifi) NetworkType.WIFI_ONLY else NetworkType.ALL
        // listOfNotNull drops the optional pairs whose value is null, so a missing thumbnail, page
        // url or group id leaves no key in the extras.
        request.extras = ExtrasBundle(
            listOfNotNull(
                "data_file_folder_path" to folder,
                "data_title" to name,
                update.thumbnailUrl?.let { "data_thumbnail" to it },
                update.pageUrl?.let { "data_page_url" to it },
                "data_mime_type" to mime,
                update.groupId?.let { "data_group_id" to it }
            ).toMap()
        )
        // The engine's listener reports the new download (ADDED, QUEUED); a failed enqueue is
        // reported here as the update's error.
        val result = DownloadQueryHandler(3, manager, update)
        manager.getFetch().enqueue(
            listOf(request),
            DownloadMapper(0),
            FailureCallback { error -> result.invoke(error.throwable ?: Exception(error.name)) }
        )
    }

    /** Creates the file [name] in the picked folder [treeUri] and returns its document uri. */
    private fun createDocument(treeUri: String, name: String, mime: String): String {
        val tree = Uri.parse(treeUri)
        // The new file goes under the tree's root document. A null result from createDocument
        // becomes an exception, which invoke turns into an ERROR update.
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))
        val document = DocumentsContract.createDocument(
            manager.context.contentResolver, parent, mime.ifEmpty { "application/octet-stream" }, name
        ) ?: throw IllegalStateException("Could not create $name in $treeUri")
        return document.toString()
    }
}
