package engine

import android.net.Uri
import android.provider.DocumentsContract
import app.download.task.EventDispatcher
import app.downloader.query.Request
import app.downloader.query.RequestInfo
import engineerrors.EngineException
import enums.DownloadError
import enums.Status
import httpdownload.UrlInfo
import java.io.File

/**
 * The engine's operations on the `requests` table and the running downloads. Everything here
 * runs on the engine thread.
 */
class EngineHandler(private val dispatcher: EventDispatcher) {
    private val store get() = dispatcher.store

    /** The table the queue is read from. */
    val database get() = dispatcher.store
    private val listener get() = dispatcher.listenerHolder.mainListener
    private val executor get() = dispatcher.downloadManager

    /** Downloads cut off by the end of the process are queued again; then the queue starts. */
    fun init() {
        // This runs before processor.start(), so rows left DOWNLOADING are put back in the queue
        // before anything is picked. Rows of other namespaces are left alone.
        for (info in store.getAll()) {
            if (info.namespace == dispatcher.namespace && info.status == Status.DOWNLOADING) {
                info.status = Status.QUEUED
                store.update(info)
            }
        }
        dispatcher.processor.start()
    }

    /** Stores the requests (replacing an earlier download of the same file) and wakes the queue. */
    fun enqueue(requests: List<*>): List<Pair<RequestInfo, DownloadError>> {
        val result = ArrayList<Pair<RequestInfo, DownloadError>>()
        for (item in requests) {
            // Each item must be a Request; any other item throws ClassCastException and ends the
            // loop, and the items before it stay stored.
            val request = item as Request
            val info = request.toRequestInfo(dispatcher.namespace)
            // The id comes from the request, so any running download with the same id is stopped
            // before its row is replaced.
            stop(info.id)
            info.status = if (request.downloadOnEnqueue) Status.QUEUED else Status.ADDED
            // The larger retry limit wins; for example, a request limit of 1 and an engine limit
            // of 3 give 3.
            info.autoRetryMaxAttempts = maxOf(request.autoRetryMaxAttempts, dispatcher.configuration.autoRetryMaxAttempts)
            store.insert(info)
            result.add(info to DownloadError.NONE)
        }
        dispatcher.processor.sendBackOffResetSignal()
        return result
    }

    /** Failed or cancelled downloads go back to the queue. [ids] are Ints. */
    fun requeue(ids: List<*>): List<RequestInfo> {
        // Ids must be Ints. Rows in other statuses, PAUSED and COMPLETED included, are left as
        // they are and are not returned.
        val infos = store.getByIds(ids.map { it as Int }).filter {
            it.status == Status.FAILED || it.status == Status.CANCELLED
        }
        for (info in infos) {
            info.status = Status.QUEUED
            info.error = DownloadError.NONE
            // The retry count restarts, so a requeued download gets its full retry limit again.
            info.autoRetryAttempts = 0
            store.update(info)
        }
        dispatcher.processor.sendBackOffResetSignal()
        return infos
    }

    fun pause(ids: List<Int>): List<RequestInfo> {
        val paused = ArrayList<RequestInfo>()
        for (info in store.getByIds(ids)) {
            // Only waiting, added or running rows can be paused; others are skipped and are not
            // returned.
            if (info.status != Status.QUEUED && info.status != Status.DOWNLOADING && info.status != Status.ADDED) continue
            // When a task is running, its own RequestInfo is the one saved, which keeps the bytes
            // it has written so far.
            val current = stop(info.id) ?: info
            current.status = Status.PAUSED
            store.update(current)
            listener.onPaused(current)
            paused.add(current)
        }
        return paused
    }

    fun resume(ids: List<Int>): List<RequestInfo> {
        val resumed = ArrayList<RequestInfo>()
        for (info in store.getByIds(ids)) {
            // ADDED rows, stored without downloadOnEnqueue, also enter the queue through resume.
            if (info.status != Status.PAUSED && info.status != Status.ADDED) continue
            info.status = Status.QUEUED
            store.update(info)
            listener.onResumed(info)
            resumed.add(info)
        }
        dispatcher.processor.sendBackOffResetSignal()
        return resumed
    }

    /** Stops the downloads and marks them cancelled; the caller reports them. */
    fun cancel(ids: List<Int>): List<RequestInfo> {
        val cancelled = ArrayList<RequestInfo>()
        for (info in store.getByIds(ids)) {
            // Completed and already cancelled rows are skipped and are not returned.
            if (info.status == Status.COMPLETED || info.status == Status.CANCELLED) continue
            val current = stop(info.id) ?: info
            current.status = Status.CANCELLED
            store.update(current)
            cancelled.add(current)
        }
        return cancelled
    }

    fun delete(ids: List<Int>): List<RequestInfo> {
        // drop interrupts the tasks and deletes the rows before any file is removed.
        val deleted = drop(ids)
        for (info in deleted) {
            // The row is already gone from the store; DELETED is set only on the returned object,
            // for the listener.
            deleteFile(info.file())
            info.status = Status.DELETED
            listener.onDeleted(info)
        }
        return deleted
    }

    fun remove(ids: List<Int>): List<RequestInfo> {
        val removed = drop(ids)
        for (info in removed) {
            info.status = Status.REMOVED
            listener.onRemoved(info)
        }
        return removed
    }

    /** Gives a completed download's file the name [newFileName] in the same folder. */
    fun rename(id: Int, newFileName: String): RequestInfo {
        val info = store.get(id) ?: throw EngineException("download_not_found", 0)
        if (info.status != Status.COMPLETED) throw EngineException("failed_rename: download not completed", 0)
        val path = info.file()
        // The documents provider may return a Uri different from the input, and the new Uri is
        // what gets stored.
        if (path.startsWith("content://")) {
            val uri = DocumentsContract.renameDocument(
                dispatcher.configuration.context.contentResolver, Uri.parse(path), newFileName
            ) ?: throw EngineException("failed_rename: $path", 0)
            info.file = uri.toString()
        } else {
            val source = File(path)
            val target = File(source.parentFile, newFileName)
            // An existing target is never overwritten. A failed renameTo also throws, and the row
            // stays unchanged.
            if (target.exists() || !source.renameTo(target)) throw EngineException("failed_rename: $path", 0)
            info.file = target.absolutePath
        }
        store.update(info)
        return info
    }

    fun setConcurrentLimit(limit: Int) {
        if (limit < 0) throw EngineException("Concurrent limit cannot be less than 0", 0)
        // The limit is written under the executor's lock, the same lock canAccommodate reads it
        // under.
        synchronized(executor.lock) { executor.concurrentLimit = limit }
        dispatcher.processor.sendBackOffResetSignal()
    }

    /**
     * Rows of other namespaces share the store and are filtered out.
     */
    fun getDownloads(): List<RequestInfo> = store.getAll().filter { it.namespace == dispatcher.namespace }

    fun getServerResponse(url: String, headers: Map<String, String>?): UrlInfo =
        dispatcher.configuration.downloader.getServerResponse(url, headers)

    private fun drop(ids: List<Int>): List<RequestInfo> {
        val infos = store.getByIds(ids)
        // A running task's byte count is copied onto the row being returned, because the stored
        // row is about to be deleted.
        for (info in infos) stop(info.id)?.let { info.writtenBytes = it.writtenBytes }
        store.delete(infos.map { it.id })
        return infos
    }

    /** Stops the running download [id], if any, and returns its latest state. */
    private fun stop(id: Int): RequestInfo? = executor.cancel(id)

    private fun deleteFile(path: String) {
        if (path.isEmpty()) return
        // Failures are logged and swallowed, so one file that cannot be deleted does not stop
        // delete for the other ids.
        try {
            if (path.startsWith("content://")) {
                DocumentsContract.deleteDocument(dispatcher.configuration.context.contentResolver, Uri.parse(path))
            } else {
                File(path).delete()
            }
        } catch (e: Exception) {
            dispatcher.logger.error("Could not delete $path", e)
        }
    }
}
