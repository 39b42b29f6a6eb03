package com.code.app.downloader.manager

import android.content.ContentResolver
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import callbacks.CallbackAdapter
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.code.app.downloader.DispatchUpdateTask
import com.code.app.downloader.DownloadLambda
import com.code.app.downloader.DownloadObserver
import com.code.app.downloader.Downloader
import com.code.app.downloader.MediaScanListener
import com.code.app.downloader.hls.HlsDeleteAllTask
import com.code.app.downloader.hls.HlsDeleteTask
import com.code.app.downloader.hls.HlsDownloadQueue
import com.code.app.downloader.hls.HlsDownloadTask
import com.code.app.downloader.hls.HlsDownloadWorker
import com.code.app.downloader.hls.HlsQueryTask
import com.code.app.downloader.hls.HlsRemoveAllTask
import com.code.app.downloader.hls.HlsRemoveTask
import com.code.app.downloader.hls.HlsRenameTask
import com.code.app.downloader.model.DownloadConfig
import com.code.app.downloader.model.DownloadData
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadSummary
import com.code.app.downloader.model.DownloadUpdate
import com.code.app.downloader.model.SortOrder
import com.code.app.downloader.workder.IdleCallback
import dispatch.CancelRunnable
import dispatch.ConcurrentLimitRunnable
import app.download.task.EventDispatcher
import app.download.task.EventListener
import dispatch.RenameRunnable
import dispatch.StatusChangeRunnable
import dispatch.UrlInfoRunnable
import dispatchtasks.EngineActionRunnable
import downloadmode.DownloaderMode
import engine.EngineConfiguration
import engine.EngineProvider
import enginedefaults.EngineDefaults
import engineerrors.EngineException
import app.downloader.query.AppHelpers
import helpers.DownloadInfo
import hlsstore.HlsDownloadStore
import httpdownload.HttpClientDownloader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.ads.AppMediator
import app.util.AppUtils
import notifications.NotificationsHelper
import okhttp3.OkHttpClient
import okhttp3.Request
import results.DownloadMapper
import urls.UrlUtils as UriUtils

/**
 * Controller for the downloads module.
 *
 * Plain file downloads run on the [EventDispatcher] engine, HLS playlists run on the
 * [HlsDownloadQueue]. Status changes are passed on to the registered [DownloadObserver]s.
 */
class DownloadManager2 : Downloader() {
    lateinit var context: Context
    lateinit var okHttpClient: OkHttpClient

    @JvmField
    var fetch: EventDispatcher? = null

    @JvmField
    var hlsManager: HlsDownloadQueue? = null

    @JvmField
    var cacheDir: File? = null

    override val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    @JvmField
    val downloadQueue: LinkedBlockingDeque<DownloadUpdate> = LinkedBlockingDeque()

    @JvmField
    val listeners: ConcurrentLinkedQueue<DownloadObserver> = ConcurrentLinkedQueue()

    @JvmField
    val notifier: DownloadNotifier = DownloadNotifier

    override var config: DownloadConfig = DownloadConfig()

    // -- Section: FETCH Engine --
    @JvmField
    val fetchListener: EventListener = EventListener(this, 1)

    // -- Section: HLS ENGINE --
    @JvmField
    val hlsListener: HlsQueueListener = HlsQueueListener(this)

    // -- Section: INTERNAL WORK --

    // Updates the downloads notification with the queued downloads, if there are any.
    fun startPending() {
        try {

            // Check if there are any queued downloads. If not, return.
            if (downloadQueue.isEmpty()) return

            // A copy is passed, so the notifier works on a fixed list while other threads keep
            // changing the deque.
            val downloads = downloadQueue.toList()
            notifier.showSummaryNotification(context, config, downloads)


        } catch (th: Throwable) {
            // Any failure here is only logged, so a notification problem never reaches the caller.
            AppMediator.logError()
        }
    }

    /**
     * Checks whether the download engine is still open.
     *
     * @return a Boolean value.
     */
    fun isActive(): Boolean {
        val dispatcher = getFetch()
        val closed = synchronized(dispatcher.lock) { dispatcher.closed }
        return !closed
    }

    /**
     * Deletes the download with the matching id in the parameter.
     */
    fun deleteDownload(updateId: Int) {
        // Validate input
        if (!isActive()) return

        // Try finding the update object
        val update = findUpdate(updateId) ?: return

        // Both the engine and the HLS queue get the id. The HLS delete runs on the queue's scope
        // and can finish after this method returns.
        getFetch().delete(listOf(update.id), DownloadMapper(3))
        val hlsQueue = getHlsManager()
        val id = update.id
        hlsQueue.scope.launch(block = HlsDeleteTask(hlsQueue, id))
        // The notification id is the update id.
        NotificationsHelper(context).cancel(updateId)
    }

    /**
     * Deletes the downloads with the matching ids in the parameter.
     */
    fun deleteDownloads(updateIds: ArrayList<Int>) {

        // Return if fetch is not active
        if (!isActive()) return
        // Unlike the single delete, these ids are not checked against downloadQueue.
        val hlsQueue = getHlsManager()
        hlsQueue.scope.launch(block = HlsDeleteAllTask(updateIds, hlsQueue))
        getFetch().delete(updateIds, null)

        for (id in updateIds) {
            NotificationsHelper(context).cancel(id)
        }
    }

    /**
     * Adds the download to the downloading queue.
     *
     * If the url is empty, the update is reported with an error. If the file path has no
     * extension, the url headers are requested first.
     */
    fun enqueueDownload(downloadData: DownloadData) {

        // Initialize the update object
        val update = DownloadUpdate()

        // Construct a DownloadUpdate object
        update.url = downloadData.url
        update.title = downloadData.title
        update.thumbnailUrl = downloadData.thumbnailUrl
        update.pageUrl = downloadData.pageUrl
        update.fileSize = downloadData.fileSize
        update.duration = downloadData.duration
        update.folderPath = downloadData.folderPath
        update.format = downloadData.format
        update.displayName = downloadData.displayName
        update.headers = downloadData.headers
        update.userAgent = downloadData.userAgent
        update.referer = downloadData.referer
        update.quality = downloadData.quality
        update.resolution = downloadData.resolution
        update.source = downloadData.source
        update.bitrate = downloadData.bitrate
        update.groupId = downloadData.groupId
        update.extension = downloadData.extension
        update.fileName = downloadData.fileName
        update.mimeType = downloadData.mimeType
        update.filePath = downloadData.filePath
        update.isNew = true

        // Report an error if the url is invalid
        if (TextUtils.isEmpty(downloadData.url)) {
            update.error = Exception("Invalid url")
            notifyListeners(this, DownloadStatus.ERROR, update)
            return
        }


        // Without a file extension, the headers of the url are requested first
        if (File(downloadData.filePath).extension.length == 0) {
            val headers = downloadData.headers
            requestUrl(update.url, headers, HeadersCallback(this, update, downloadData))
            return
        }
        // A missing name or MIME type is passed on as an empty string, never as null.
        val fileName = update.fileName ?: ""
        val mimeType = update.mimeType ?: ""
        scope.launch(Dispatchers.IO, block = PrepareDownloadTask(this, downloadData, fileName, update, mimeType))
    }

    /**
     * Returns the DownloadUpdate object from the download queue
     * that has the same id as the parameter.
     */
    fun findUpdate(id: Int): DownloadUpdate? {
        // This is the first match by id, or null when the id is not queued; callers then return
        // without doing anything.
        return downloadQueue.firstOrNull { it.id == id }
    }

    /**
     * Provides a summary of the downloads in the provided list, or in the
     * default `downloadQueue` if no list is provided.
     * @param downloadUpdates: List of DownloadUpdate objects, or null
     * @return DownloadSummary: Object containing summary data of downloads.
     */
    fun getSummary(downloadUpdates: ArrayList<DownloadUpdate>?): DownloadSummary {
        // Set the list of DownloadUpdate objects
        val updates: Collection<DownloadUpdate> = downloadUpdates ?: downloadQueue
        val total = updates.size
        var activeDownloads = 0
        var pausedDownloads = 0
        var totalSize = 0L
        var totalSizeDone = 0L
        var completedDownloads = 0
        var failedDownloads = 0
        var queuedDownloads = 0

        for (downloadUpdate in updates) {
            // Add the total size and total size done to the respective counters
            totalSize += downloadUpdate.totalBytes
            totalSizeDone += downloadUpdate.downloadedBytes

            // Group the downloads based on their status and update the respective counts
            when (downloadUpdate.status) {

                DownloadStatus.COMPLETED -> {
                    completedDownloads++
                }

                // Only these three statuses count as active. ADDED and QUEUED count as queued;
                // CANCELLED and others count only toward the total. For example, COMPLETED,
                // DOWNLOADING and QUEUED give a total of 3, with 1 completed, 1 active, 1 queued.
                DownloadStatus.STARTED, DownloadStatus.CONNECTING, DownloadStatus.DOWNLOADING -> {
                    activeDownloads++
                }

                DownloadStatus.ERROR -> {
                    failedDownloads++
                }

                DownloadStatus.PAUSED -> {
                    pausedDownloads++
                }

                DownloadStatus.ADDED, DownloadStatus.QUEUED -> {
                    queuedDownloads++
                }

                else -> {
                    // Ignore other statuses
                }
            }
        }

        // Return summary of downloads
        return DownloadSummary(
            total,
            completedDownloads,
            failedDownloads,
            activeDownloads,
            pausedDownloads,
            totalSize,
            totalSizeDone,
            queuedDownloads
        )
    }

    /**
     * Returns the download engine.
     * If the engine already exists and is not closed, it is returned.
     * Otherwise the config is reloaded and a new engine is created, with the
     * engine listener attached.
     */
    @Synchronized
    fun getFetch(): EventDispatcher {
        // Method-level @Synchronized stops two callers from both building an engine. The engine's
        // own lock is taken only to read its closed flag, so the flag is read the same way its
        // writers set it.
        val current = fetch
        if (current != null) {
            val closed = synchronized(current.lock) { current.closed }
            if (!closed) {
                return fetch!!
            }
        }

        // Read the download configuration settings from the file
        // and store them in the `config` variable
        config = AppHelpers.readDownloadConfig(File(context.filesDir, "download_config.json"))

        // Determine the cache directory if it hasn't been set yet,
        // preferring one that is not on the primary external storage
        if (cacheDir == null) {
            // The cache dir is chosen once and reused by every later engine rebuild. The choice
            // goes to the first external cache dir outside primary external storage. If there is
            // none, it goes to the last entry, and if that is null, to the internal cache dir.
            val internalStorageDirectory = Environment.getExternalStorageDirectory().absolutePath
            val externalCacheDirectories = context.externalCacheDirs
            cacheDir = externalCacheDirectories.firstOrNull {
                // Entries of externalCacheDirs can be null when a volume is unavailable, so a null
                // path is skipped here.
                val path = it?.absolutePath
                (path != null) && !path.startsWith(
                    internalStorageDirectory,
                    false
                )

            } ?: externalCacheDirectories.lastOrNull() ?: context.cacheDir
        }

        val applicationContext = context.applicationContext
        val networkPolicy = EngineDefaults.networkPolicy
        val logger = EngineDefaults.logger
        val priorityPolicy = EngineDefaults.priorityPolicy
        val defaultTempDir = "${applicationContext.filesDir.absoluteFile}/_fetchData/temp"
        val retryPolicy = EngineDefaults.retryPolicy
        val downloader = HttpClientDownloader(
            okHttpClient,
            if (config.parallelDownload) DownloaderMode.PARALLEL else DownloaderMode.SEQUENTIAL
        )
        downloader.speedLimit = config.speedLimit
        val concurrentLimit = config.concurrentLimit
        // A negative limit throws before any engine is built. Zero is accepted.
        if (concurrentLimit < 0) {
            throw EngineException("Concurrent limit cannot be less than 0", 0)
        }
        val fileServerDownloader = CacheFileServerDownloader(context, cacheDir!!.absolutePath)
        // The tag is replaced only while it is still "fetch2"; any other tag is kept.
        if (logger.tag == "fetch2") {
            logger.tag = "LibGlobalFetchLib"
        }
        val configuration = EngineConfiguration(
            applicationContext,
            concurrentLimit,
            downloader,
            networkPolicy,
            logger,
            priorityPolicy,
            fileServerDownloader,
            retryPolicy
        )

        // Takes the provider lock once before the instance is requested
        synchronized(EngineProvider.lock) {}

        // Obtain the engine instance
        val instance = EngineProvider.getInstance(configuration)
        // The field is set before the listener is attached. If the instance is closed in between,
        // throwExceptionIfClosed throws and the next call builds a new engine.
        fetch = instance

        // Attach the engine listener
        synchronized(instance.lock) {
            instance.throwExceptionIfClosed()
            // The listener is attached on the engine's handler thread, so it is in place for
            // events posted after this point.
            instance.handlerWrapper.post(EngineActionRunnable(2, instance, fetchListener))
        }

        // Return the engine instance
        return fetch!!
    }

    /**
     * Returns the hls download queue which handles the playlist downloads
     * separately from the single file downloads.
     * @return the HlsDownloadQueue
     */
    @Synchronized
    fun getHlsManager(): HlsDownloadQueue {

        // If the HLS queue manager is not set up, set it up
        if (hlsManager == null) {
            // The HLS queue is one shared instance. The initialized flag makes the store restore
            // run once, even if several managers set it up.
            val queue = HlsDownloadQueue.instance
            if (!queue.initialized) {
                queue.initialized = true
                val applicationContext = context.applicationContext
                queue.context = applicationContext
                queue.store = HlsDownloadStore(applicationContext, false)
                queue.restoreDownloads()
            }

            // HLS downloads always run three at a time
            queue.maxConcurrent = 3
            queue.onlyWifi = config.onlyWifi
            queue.startPendingTasks()
            val listener = hlsListener
            // The contains check keeps the listener from being registered twice, which would
            // deliver every HLS event twice.
            if (!queue.listeners.contains(listener)) {
                queue.listeners.add(listener)
            }
            hlsManager = queue
        }

        // Return the HLS queue manager
        return hlsManager!!
    }

    /**
     * Looks up the given url. HLS playlists are read by an HLS worker, other urls
     * have their headers requested; the result is passed to [callback].
     * @param url The file url
     * @param callback The results.
     */
    fun downloadFile(
        fileUid: String,
        url: String,
        callback: DownloadLambda
    ) {
        // An empty path and MIME type are passed, so only the url's extension decides.
        if (isHlsUrl(url, "", "")) {
            val hlsQueueManager = getHlsManager()
            val resultCallback = DownloadLambda(2, callback, fileUid)
            val appContext = hlsQueueManager.context
            val hlsTask = HlsDownloadTask(
                appContext,
                -1,
                "",
                -1L,
                -1L,
                -1L,
                null,
                null,
                hlsQueueManager.scope
            )
            val resultAdapter = CallbackAdapter(resultCallback, 2)
            val worker = HlsDownloadWorker(
                hlsTask,
                "",
                URL(url),
                false,
                CallbackAdapter(resultAdapter, 3)
            )
            worker.execute()
            hlsTask.worker = worker
            return
        }
        // Any url that is not HLS goes through the engine's header request.
        requestUrl(url, null, HeadersCallback(callback, url, this, fileUid))
    }

    /**
     * Requests the headers for the given url.
     * @param url The url
     * @param headers The request headers, or null
     * @param lambda Receives the result or the error
     */
    fun requestUrl(
        url: String,
        headers: Map<String, String>?,
        lambda: (Any?, Any?, Any?) -> Unit
    ) {
        val dispatcher = getFetch()
        val errorLambda = HeaderResultCallback(lambda, 0)
        val successLambda = HeaderResultCallback(lambda, 1)
        // The closed check and the execute share the engine lock, so the request is never handed
        // to an engine closed in between.
        synchronized(dispatcher.lock) {
            dispatcher.throwExceptionIfClosed()
            dispatcher.handlerWrapper.execute(
                UrlInfoRunnable(dispatcher, url, headers, successLambda, errorLambda, 0)
            )
        }
    }

    /**
     * Queries the downloads through the HLS queue.
     * @param notify: whether the downloads notification is shown
     * @param offset: Int
     * @param limit: Int
     * @param sortOrder: SortOrder
     * @param downloadStatus: DownloadStatus
     * @param sortColumn: Int
     * @param lambda: receives the results
     */
    fun queryDownloads(
        notify: Boolean,
        offset: Int,
        limit: Int,
        sortOrder: SortOrder = SortOrder.CREATED_DESC,
        downloadStatus: DownloadStatus = DownloadStatus.UNKNOWN,
        sortColumn: Int = -1,
        lambda: ((Any?, Any?) -> Unit)? = null
    ) {
        // Nothing to query if the engine is closed.
        if (!isActive()) {
            return
        }

        val hlsQueue = getHlsManager()
        val task = QueryResultTask(this, lambda, notify, sortOrder, offset, limit, downloadStatus, sortColumn)
        hlsQueue.scope.launch(block = HlsQueryTask(hlsQueue, task))
    }

    /** After [delayMillis], queries the first [limit] downloads; [callback] learns whether the manager is idle (see DownloadLambda kind 1). */
    fun queryAllDownloads(notify: Boolean, limit: Int, delayMillis: Long, callback: IdleCallback) {
        val idleCheck = DownloadLambda(1, callback, this)
        scope.launch {
            delay(delayMillis)
            queryDownloads(notify, 0, limit, lambda = { list, summary -> idleCheck(list, summary) })
        }
    }

    /**
     * Reloads the config and applies it to the download engine and the HLS queue.
     */
    fun reloadConfig() {


        // Load the configs from the store
        config = AppHelpers.readDownloadConfig(File(context.filesDir, "download_config.json"))

        // The new limit reaches the engine only while it is open. A negative limit throws under
        // the engine lock.
        if (isActive()) {
            val dispatcher = getFetch()
            val concurrentLimit = config.concurrentLimit
            // Set global concurrent limit on this Downloader
            synchronized(dispatcher.lock) {
                dispatcher.throwExceptionIfClosed()
                if (concurrentLimit < 0) {
                    throw EngineException("Concurrent limit cannot be less than 0", 0)
                }
                dispatcher.handlerWrapper.post(ConcurrentLimitRunnable(dispatcher, concurrentLimit))
            }
            dispatcher.configuration.downloader.mode = if (config.parallelDownload) DownloaderMode.PARALLEL else DownloaderMode.SEQUENTIAL
            dispatcher.configuration.downloader.speedLimit = config.speedLimit
            val hlsQueue = getHlsManager()
            hlsQueue.maxConcurrent = 3
            hlsQueue.onlyWifi = config.onlyWifi
            hlsQueue.startPendingTasks()
        }
        // With no engine built yet, the download list is not refreshed.
        fetch?.getDownloads(ReloadCallback(this, 2))

        // Remove the downloads notification if notifications are turned off
        if (!config.showNotification) {
            NotificationsHelper(context).cancel(3495)
        }
    }

    /**
     * Opens a GET request to the given url and returns the response body as a stream.
     */
    fun openStream(url: String, headers: Map<String, String>?): InputStream {
        val builder = Request.Builder()
        builder.url(url)
        if (headers != null) {
            for (header in headers.entries) {
                builder.addHeader(header.key, header.value)
            }
        }
        builder.method("GET", null)
        val req = builder.build()
        // This is a blocking call on the caller's thread, and Android rejects it on the main
        // thread. The caller owns the returned stream and must close it to release the connection.
        val body = okHttpClient.newCall(req).execute().body ?: throw IOException("no body")
        return body.source().inputStream()
    }


    /**
     * Resumes a single paused download with the matching id.
     */
    fun resumeDownload(updateId: Int) {
        if (!isActive()) return

        val update = findUpdate(updateId) ?: return

        // Check download status
        val status = update.status
        // A completed download is reported again instead of resumed.
        if (status == DownloadStatus.COMPLETED) {
            notifyListeners(this, DownloadStatus.COMPLETED, update)
            return
        }

        val dispatcher = getFetch()
        val ids = listOf(update.id)
        val resultCallback = DownloadMapper(1)
        synchronized(dispatcher.lock) {
            dispatcher.throwExceptionIfClosed()
            // The engine resume is posted first. The HLS queue is then checked, and a download
            // unknown to it stops here.
            dispatcher.handlerWrapper.post(StatusChangeRunnable(ids, dispatcher, resultCallback, 2))
        }
        val hlsManager = getHlsManager()
        val task = hlsManager.tasks.firstOrNull { it.id == updateId } ?: return

        // Report the current state of the HLS task to every queue listener
        for (listener in hlsManager.listeners) {
            // Each queue listener gets the task's current status. Statuses not listed below are
            // reported as PAUSED.
            when (task.status) {
                DownloadStatus.COMPLETED -> {
                    val manager = listener.manager
                    val found = manager.findUpdate(updateId)
                    if (found != null) {
                        handleCompleted(manager, found)
                    }
                }

                DownloadStatus.STARTED, DownloadStatus.CONNECTING, DownloadStatus.DOWNLOADING -> {
                    task.start()
                }

                DownloadStatus.ERROR -> {
                    listener.onError(Exception("Unknown error"), updateId)
                }

                DownloadStatus.ADDED -> {
                    val manager = listener.manager
                    val found = manager.findUpdate(updateId)
                    if (found != null) {
                        notifyListeners(manager, DownloadStatus.ADDED, found)
                        manager.startPending()
                    }
                }

                DownloadStatus.QUEUED -> {
                    listener.onQueued(updateId)
                }

                DownloadStatus.PAUSED -> {
                    hlsManager.resume(updateId)
                }

                DownloadStatus.CANCELLED -> {
                    val manager = listener.manager
                    val found = manager.findUpdate(updateId)
                    if (found != null) {
                        notifyListeners(manager, DownloadStatus.CANCELLED, found)
                        manager.startPending()
                    }
                }

                DownloadStatus.DELETED -> {
                    removeDownload(listener.manager, updateId, DownloadStatus.DELETED)
                }

                DownloadStatus.REMOVED -> {
                    removeDownload(listener.manager, updateId, DownloadStatus.REMOVED)
                }

                else -> {
                    val manager = listener.manager
                    val found = manager.findUpdate(updateId)
                    if (found != null) {
                        notifyListeners(listener.manager, DownloadStatus.PAUSED, found)
                        manager.startPending()
                    }
                }
            }
        }
    }

    /**
     * Removes the download with the matching id from the engine and the HLS queue.
     */
    fun clearDownload(updateId: Int) {
        if (!isActive()) return

        val update = findUpdate(updateId) ?: return

        getFetch().remove(listOf(update.id), DownloadMapper(2))
        val hlsQueue = getHlsManager()
        val id = update.id
        hlsQueue.scope.launch(block = HlsRemoveTask(hlsQueue, id))
        NotificationsHelper(context).cancel(updateId)
    }

    /**
     * Removes the downloads with the matching ids from the engine and the HLS queue.
     */
    fun clearDownloads(updateIds: ArrayList<Int>) {
        if (!isActive()) return

        getFetch().remove(updateIds, null)
        val hlsQueue = getHlsManager()
        hlsQueue.scope.launch(block = HlsRemoveAllTask(updateIds, hlsQueue))
        for (id in updateIds) {
            NotificationsHelper(context).cancel(id)
        }
    }

    /**
     * Renames the file of the download with the matching id to the name of [newPath].
     * HLS downloads are only renamed once they are completed and their file exists.
     */
    fun renameDownload(updateId: Int, newPath: String, callback: CallbackAdapter) {
        if (!isActive()) return

        val update = findUpdate(updateId) ?: return
        val oldPath = update.filePath
        val url = update.url
        val filePath = update.filePath
        val mimeType = update.mimeType
        // An HLS download is renamed only when a COMPLETED record exists and its file is on disk;
        // otherwise nothing is renamed.
        if (isHlsUrl(url, filePath, mimeType ?: "")) {
            val hlsQueue = getHlsManager()
            val hlsCallback = HlsRenameCallback(callback, update, this, updateId, newPath, oldPath)
            val record = hlsQueue.records.firstOrNull {
                it.uid == updateId && DownloadStatus.valueOf(it.status ?: "UNKNOWN") == DownloadStatus.COMPLETED
            }
            if (record != null) {
                val file = File(record.file ?: "")
                if (file.exists()) {
                    hlsQueue.scope.launch(block = HlsRenameTask(newPath, hlsQueue, record, hlsCallback, file))
                    return
                }
            }
            return
        }
        // The engine receives only the new file name, while newPath goes to the callbacks.
        val name = File(newPath).name
        val dispatcher = getFetch()
        val successCallback = RenameSuccessCallback(name, newPath, this, oldPath, callback, update, updateId)
        val errorCallback = RenameErrorCallback(updateId, callback, this, update, newPath)
        synchronized(dispatcher.lock) {
            dispatcher.throwExceptionIfClosed()
            dispatcher.handlerWrapper.post(
                RenameRunnable(dispatcher, updateId, name, successCallback, errorCallback, 0)
            )
        }
    }

    /**
     * Pauses the download with the matching id.
     */
    fun pauseDownload(updateId: Int) {
        if (!isActive()) return

        val update = findUpdate(updateId) ?: return

        val status = update.status
        // A completed download is reported again instead of paused.
        if (status == DownloadStatus.COMPLETED) {
            notifyListeners(this, DownloadStatus.COMPLETED, update)
            return
        }

        val dispatcher = getFetch()
        val ids = listOf(update.id)
        val resultCallback = DownloadMapper(4)
        synchronized(dispatcher.lock) {
            dispatcher.throwExceptionIfClosed()
            dispatcher.handlerWrapper.post(StatusChangeRunnable(ids, dispatcher, resultCallback, 0))
        }
        // The pause goes to both the engine and the HLS queue.
        getHlsManager().pause(update.id)
    }

    /**
     * Cancels the download with the matching id.
     */
    fun cancelDownload(updateId: Int) {
        if (!isActive()) {
            return
        }

        val update = findUpdate(updateId)
        if (update != null) {
            val url = update.url
            val filePath = update.filePath
            val mimeType = update.mimeType
            // An HLS download is paused and its notification removed instead of being cancelled.
            if (isHlsUrl(url, filePath, mimeType ?: "")) {
                getHlsManager().pause(updateId)
                NotificationsHelper(context).cancel(updateId)
                return
            }
        }
        // A null update still sends the cancel to the engine by id.
        val dispatcher = getFetch()
        val cancelCallback = CancelCallback(this, updateId, update)
        synchronized(dispatcher.lock) {
            dispatcher.throwExceptionIfClosed()
            dispatcher.handlerWrapper.post(CancelRunnable(dispatcher, updateId, cancelCallback))
        }
    }

    companion object {

        // -- Section: HELPERS --

        // Marks the download as completed, notifies the listeners, scans the file if the config
        // allows it and shows the thumbnail notification.
        @JvmStatic
        fun handleCompleted(downloadManager2: DownloadManager2, update: DownloadUpdate) {
            val status = DownloadStatus.COMPLETED
            // The status is set here as well as in notifyListeners, because notifyListeners skips
            // the update when the engine is closed. The update still reads COMPLETED either way.
            update.status = status
            // Notify the listeners that the download has been completed
            notifyListeners(downloadManager2, status, update)
            // Scan media if user config allows
            if (downloadManager2.config.scanMedia) {
                val path = update.filePath
                MediaScannerConnection.scanFile(
                    downloadManager2.context, arrayOf(path), null, MediaScanListener()
                )
            }

            // Create the downloads notification with a thumbnail of the file
            val notifier = downloadManager2.notifier
            val context = downloadManager2.context
            val config = downloadManager2.config
            if (config.showNotification && config.showThumbnail) {
                val height = context.resources.getDimensionPixelSize(2131165319)
                // The integer division runs first, giving a 3:2 image. For example, a height of
                // 100 gives a width of 150, and a height of 101 also gives 150.
                val width = height / 2 * 3
                val title = context.getString(2131952439)
                val fileName = update.fileName
                Glide.with(context)
                    .load(update.filePath)
                    .apply(RequestOptions().centerCrop())
                    .into(NotificationImageTarget(width, height, notifier, context, config, update, title, fileName))
            }
            // Offset 0 with an Int.MAX_VALUE limit refreshes every download, not one page.
            downloadManager2.queryDownloads(
                downloadManager2.config.showNotification,
                0,
                Int.MAX_VALUE,
                lambda = RefreshCallback(downloadManager2, 0)
            )
        }



        // Removes the [DownloadUpdate] from [downloadQueue] and notifies the listeners with the given status
        @JvmStatic
        fun removeDownload(downloadManager2: DownloadManager2, updateId: Int, downloadStatus: DownloadStatus) {
            val update = downloadManager2.findUpdate(updateId) ?: return

            // The update leaves the queue before listeners are told, so a lookup by id from a
            // listener already returns null.
            downloadManager2.downloadQueue.remove(update)
            // Notify the listeners that the download has been removed
            notifyListeners(downloadManager2, downloadStatus, update)
            downloadManager2.queryDownloads(
                downloadManager2.config.showNotification,
                0,
                Int.MAX_VALUE,
                lambda = RefreshCallback(downloadManager2, 1)
            )
            val path = update.filePath
            // The file is scanned after removal, so the media store is refreshed for that path.
            MediaScannerConnection.scanFile(
                downloadManager2.context, arrayOf(path), null, MediaScanListener()
            )
        }


        // Generates a file name from the url, the content disposition header and
        // the content type header
        @JvmStatic
        fun resolveFileName(
            url: String, headers: Map<String, List<String>>
        ): String {
            // Only these two spellings are looked up, and only the first value is used.
            val contentDispositionHeader =
                headers["Content-Disposition"] ?: headers["content-disposition"]
            val contentTypeHeader = headers["Content-Type"] ?: headers["content-type"]

            val contentDisposition =
                if (contentDispositionHeader != null && contentDispositionHeader.isNotEmpty()) {
                    contentDispositionHeader[0].trim()
                } else {
                    null
                }
            var contentType: String? = null
            if (contentTypeHeader != null && contentTypeHeader.isNotEmpty()) {
                contentType = contentTypeHeader[0].trim()
            }
            // Drop parameters such as the charset from the content type
            if (contentType != null && contentType.contains(";", false)) {
                val parts = contentType.split(";")
                if (parts.isNotEmpty()) {
                    contentType = parts[0].trim()
                }
            }

            return AppUtils.guessFileName(url, contentDisposition, contentType)
        }

        // Returns the file path of the download. If the download file is not a uri and exists it
        // is returned, otherwise the path is built from the folder path and title extras.
        @JvmStatic
        fun getFilePath(activeD: DownloadInfo): String {
            // A uri path or content uri is never checked on disk; the path is rebuilt from the
            // extras instead.
            if (!UriUtils.isUriPath(activeD.file()) &&
                activeD.fileUri().scheme != ContentResolver.SCHEME_CONTENT &&
                File(activeD.file()).exists()
            ) {
                return activeD.file()
            }
            val parentPath = activeD.extras().getString("data_file_folder_path")
            val title = activeD.extras().getString("data_title")
            val mFile = File(parentPath)

            // For example, folder "/sdcard/Download" with title "a.mp4" gives
            // "/sdcard/Download/a.mp4". A folder value with an extension is used as the file path
            // itself.
            val absolutePath = if (!mFile.isFile && mFile.extension.length <= 0) {
                // The folder path is a directory, so the title is the file name
                File(parentPath, title).absolutePath
            } else {
                mFile.absolutePath
            }
            return absolutePath
        }


        /**
         * Unlike resolveFileName, this keeps parameters such as the charset and returns "" when
         * the header is missing.
         */
        @JvmStatic
        fun getContentType(
            headers: Map<String, List<String>>
        ): String {
            val contentTypeHeader = headers["Content-Type"] ?: headers["content-type"]

            return if (contentTypeHeader != null && contentTypeHeader.isNotEmpty()) contentTypeHeader[0]
                .trim() else ""
        }

        /**
         * Checks if a given URL corresponds to an HLS (HTTP Live Streaming) playlist.
         *
         * @param fileUrl The URL of the file to check.
         * @param filePath The path to the file, used when the url has no extension.
         * @param mimeType The MIME type of the file.
         * @return `true` if the extension is m3u8 or the MIME type is an HLS type, `false` otherwise.
         */
        @JvmStatic
        fun isHlsUrl(
            fileUrl: String,
            filePath: String,
            mimeType: String
        ): Boolean {
            var certainExt: String? = null
            val guessedName = Uri.parse(fileUrl).lastPathSegment
            if (guessedName != null) {
                certainExt = File(guessedName).extension
            }
            val officialExt =
                if (certainExt == null || certainExt.length == 0) File(filePath).extension else certainExt

            // The MIME types are compared ignoring case, the extension as written: "M3U8" is
            // not matched.
            return officialExt == "m3u8" ||
                    mimeType.equals("application/vnd.apple.mpegurl", true) ||
                    mimeType.equals("application/x-mpegurl", true)
        }

        // Sets the status on the update and passes it to all the listeners,
        // if the manager is active
        @JvmStatic
        fun notifyListeners(downloadManager: DownloadManager2, status: DownloadStatus, update: DownloadUpdate) {
            // When the engine is closed, the status is left unchanged and no listener is told.
            if (downloadManager.isActive()) {
                update.status = status

                // Notify listeners
                for (listener in downloadManager.listeners) {
                    val owner = listener.owner
                    // Each listener receives the update on its owner's scope, so the order across
                    // listeners is not fixed.
                    owner.scope.launch(block = DispatchUpdateTask(owner, update, null))
                }
            }
        }


    }
}
