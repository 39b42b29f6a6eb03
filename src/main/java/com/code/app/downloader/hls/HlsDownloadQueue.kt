/*
 * Keeps the HLS downloads in a process-wide singleton. Rows of the store become tasks, and every
 * state change goes back into the store and out to the listeners. Callers add, pause, resume or
 * drop downloads. Each of these, and each task's finish callback, ends in startPendingTasks, which
 * starts queued tasks up to the concurrency limit. Running tasks report back through onStarted,
 * onProgress and onFinished, so the task's status, the row's status and the listener events stay
 * in step. context and store must be assigned before any method uses them, and nothing starts
 * until initialized is true.
 */
package com.code.app.downloader.hls

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.DocumentsContract
import app.download.hls.DownloadInfo
import com.code.app.downloader.manager.HlsQueueListener
import com.code.app.downloader.model.DownloadStatus
import hlsstore.HlsDownloadStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import java.io.File
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The HLS downloads: their tasks, the `hlsdownload` table ([store]) that lets them resume after a
 * restart, and the rule that at most [maxConcurrent] run at once. Events go to [listeners].
 */
class HlsDownloadQueue private constructor() {
    /**
     * Until this is true, startPendingTasks starts nothing, so tasks can be added or restored
     * before the queue is ready to run them.
     */
    @Volatile
    var initialized = false
    /**
     * Both fields are lateinit, so any method that reaches them before they are assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    lateinit var store: HlsDownloadStore

    /**
     * This is read on each startPendingTasks pass. Lowering it stops no running task; it only
     * keeps new ones from starting.
     */
    @Volatile
    var maxConcurrent = 3

    /** "Download over Wi-Fi only": streams then start only on a connected Wi-Fi network. */
    @Volatile
    var onlyWifi = false

    /**
     * HlsDownloader reaches this client through instance for every playlist and segment request,
     * so a replacement applies to requests made after the change.
     */
    var client: OkHttpClient = OkHttpClient()

    /**
     * With a SupervisorJob, one download's failing job does not cancel the others. release cancels
     * this scope and every running download with it.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Copy-on-write lists let listeners and tasks be iterated on one thread while another thread
     * adds or removes entries, without a ConcurrentModificationException.
     */
    val listeners: MutableList<HlsQueueListener> = CopyOnWriteArrayList()
    val tasks: MutableList<HlsDownloadTask> = CopyOnWriteArrayList()

    /** Every row of the table. */
    val records: List<DownloadInfo>
        get() = store.getAll()

    /** Rebuilds the tasks from the table; downloads cut off by the end of the process are queued again. */
    fun restoreDownloads() {
        for (record in store.getAll()) {
            // A null or unrecognised status name makes valueOf throw, and runCatching turns that
            // into QUEUED.
            val status = runCatching { DownloadStatus.valueOf(record.status ?: "") }.getOrDefault(DownloadStatus.QUEUED)
            // Completed rows get no task. A task already listed for the uid is kept, so a second
            // call adds no duplicates.
            if (status == DownloadStatus.COMPLETED || tasks.any { it.id == record.uid }) continue
            val task = newTask(record)
            // Active states can't outlive the process. For example, a row saved as DOWNLOADING
            // comes back QUEUED, while PAUSED or ERROR stay as they are. Nothing is started here.
            task.status = when (status) {
                DownloadStatus.STARTED, DownloadStatus.CONNECTING, DownloadStatus.DOWNLOADING -> DownloadStatus.QUEUED
                else -> status
            }
            tasks.add(task)
        }
    }

    /** Adds the download of [record] (replacing an earlier one with its id) and starts what may run. */
    fun add(record: DownloadInfo): HlsDownloadTask {
        // The old task is set to REMOVED before its job is cancelled, so its complete() returns
        // early and a late result of the old run reports nothing.
        tasks.firstOrNull { it.id == record.uid }?.let { old ->
            old.status = DownloadStatus.REMOVED
            old.job?.cancel()
            tasks.remove(old)
        }
        record.status = DownloadStatus.QUEUED.name
        val task = newTask(record)
        tasks.add(task)
        store.save(record)
        for (listener in listeners) listener.onQueued(record.uid)
        startPendingTasks()
        return task
    }

    /**
     * Offsets of -1 mean no trimming, and the bitrate is -1 when the row has none. A row without a
     * file gives an empty outfile. A malformed url string makes URL throw MalformedURLException
     * here.
     */
    private fun newTask(record: DownloadInfo): HlsDownloadTask {
        val output = record.file ?: ""
        val task = HlsDownloadTask(
            context, record.uid, output, -1L, -1L, record.bandwidth ?: -1L,
            record.url?.let { URL(it) }, File(output).nameWithoutExtension, scope
        )
        task.record = record
        task.queue = this
        return task
    }

    /**
     * A null activeNetworkInfo counts as no network, which blocks starting only while onlyWifi is
     * set.
     */
    private val networkAllowed: Boolean
        get() = !onlyWifi || (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .activeNetworkInfo.let { it != null && it.isConnected && it.type == ConnectivityManager.TYPE_WIFI }

    /** Starts queued tasks while fewer than [maxConcurrent] run and the network is allowed. */
    @Synchronized
    fun startPendingTasks() {
        // This method is synchronized, so two callers, such as a finishing task and the network
        // callback, can't both see the same free slot and start more than maxConcurrent tasks.
        if (!initialized || !networkAllowed) return
        // Only tasks with an active job and an active status count. Example: with maxConcurrent 3,
        // one running task and three queued, two start and the third waits for the next call.
        var running = tasks.count { it.isRunning && it.status in ACTIVE }
        for (task in tasks) {
            if (running >= maxConcurrent) break
            if (task.status == DownloadStatus.QUEUED && !task.isRunning) {
                task.start()
                running++
            }
        }
    }

    fun pause(id: Int) {
        val task = tasks.firstOrNull { it.id == id } ?: return
        // The worker's progress callback takes this same lock. Once PAUSED is set and the job is
        // cancelled, no progress event from the running batch reaches the listeners.
        synchronized(task) {
            // A completed download can't be paused.
            if (task.status == DownloadStatus.COMPLETED) return
            task.status = DownloadStatus.PAUSED
            task.job?.cancel()
            save(task)
            for (listener in listeners) listener.onPaused(id)
        }
        // This runs outside the task lock and hands the freed slot to the next queued task.
        startPendingTasks()
    }

    /** Puts a paused, cancelled or failed download back in the queue. */
    fun resume(id: Int) {
        val task = tasks.firstOrNull { it.id == id } ?: return
        // Only paused, cancelled or failed tasks can be resumed. Queued or running tasks are left
        // unchanged.
        if (task.status != DownloadStatus.PAUSED && task.status != DownloadStatus.CANCELLED &&
            task.status != DownloadStatus.ERROR
        ) {
            return
        }
        // The task keeps its record, so the next run continues from the resume point saved in it.
        task.status = DownloadStatus.QUEUED
        save(task)
        for (listener in listeners) listener.onQueued(id)
        startPendingTasks()
    }

    /** Stops and forgets download [id]; with [deleteFile] its file goes too. */
    fun drop(id: Int, deleteFile: Boolean) {
        // The download may exist only as a row (a completed one has no task) or only as a task.
        // drop returns only when neither exists.
        val task = tasks.firstOrNull { it.id == id }
        val record = store.get(id)
        if (task == null && record == null) return
        if (task != null) {
            // The status is set before the cancel, so the cancelled run's complete() returns
            // without reporting.
            task.status = if (deleteFile) DownloadStatus.DELETED else DownloadStatus.REMOVED
            task.job?.cancel()
            tasks.remove(task)
        }
        // The row's path is preferred over the task's. A content uri is deleted through
        // DocumentsContract, and runCatching swallows any failure there. The boolean returned by
        // File.delete is not looked at.
        if (deleteFile) (record?.file ?: task?.outfile)?.let { path ->
            if (path.startsWith("content://")) {
                runCatching { DocumentsContract.deleteDocument(context.contentResolver, Uri.parse(path)) }
            } else {
                File(path).delete()
            }
        }
        // The row is removed even when the file could not be deleted.
        store.delete(listOf(id))
        for (listener in listeners) {
            if (deleteFile) listener.onDeleted(id) else listener.onRemoved(id)
        }
        startPendingTasks()
    }

    /** Writes the task's state to its row. */
    fun save(task: HlsDownloadTask) {
        // A task without a record is not written.
        val record = task.record ?: return
        record.status = task.status.name
        store.save(record)
    }

    fun onStarted(task: HlsDownloadTask) {
        save(task)
        for (listener in listeners) listener.onStarted(task.id)
    }

    fun onProgress(task: HlsDownloadTask, progress: Float, speed: Long, bytes: Long, total: Long) {
        for (listener in listeners) listener.onProgress(task.id, progress, speed, bytes, total)
    }

    /** A run ended (completed or failed). */
    fun onFinished(task: HlsDownloadTask) {
        // The error event wraps the task's error in a new Exception, with "Unknown error" as the
        // message when there is none.
        save(task)
        for (listener in listeners) {
            if (task.status == DownloadStatus.COMPLETED) listener.onCompleted(task.id)
            else listener.onError(Exception(task.error?.message ?: "Unknown error", task.error), task.id)
        }
        // The run's slot is now free for the next queued task.
        startPendingTasks()
    }

    companion object {
        /**
         * These are the states counted as occupying a concurrency slot.
         */
        private val ACTIVE = setOf(DownloadStatus.STARTED, DownloadStatus.CONNECTING, DownloadStatus.DOWNLOADING)

        /**
         * current is volatile, so the unlocked first read in instance sees a queue that another
         * thread has fully assigned.
         */
        @Volatile
        private var current: HlsDownloadQueue? = null

        @JvmStatic
        val instance: HlsDownloadQueue
            get() = current ?: synchronized(this) { current ?: HlsDownloadQueue().also { current = it } }

        /** Stops the queue's downloads; the next [instance] is a new queue. */
        @JvmStatic
        fun release() = synchronized(this) {
            // Cancelling the scope stops every job of the old queue. The next instance has
            // initialized false and unassigned lateinit fields.
            current?.scope?.cancel()
            current = null
        }
    }
}
