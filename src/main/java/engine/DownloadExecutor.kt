/*
 * Tracks download slots and the tasks that fill them. A slot is counted and its id stored with a
 * null task before the work reaches the pool. runDownload then puts a real FileDownloadTask in the
 * slot or gives the slot back. All slot state is guarded by lock, and release takes the tracker's
 * own lock inside it.
 */
package engine

import app.download.task.EventDispatcher
import app.downloader.query.RequestInfo
import engineerrors.EngineException
import enums.Status
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Ids of the downloads the engine is running, in start order. */
class DownloadTracker {
    @JvmField
    val lock = Any()

    @JvmField
    val entries = LinkedHashMap<Int, Any?>()
}

/**
 * Runs the downloads the priority processor hands over, at most [concurrentLimit] at a time. A
 * slot is taken by the processor (counter and id) before the download's task is queued.
 */
class DownloadExecutor(private val dispatcher: EventDispatcher) {
    @JvmField
    val lock = Any()

    @Volatile
    private var closed = false

    @JvmField
    val currentDownloads = HashMap<Int, FileDownloadTask?>()

    @JvmField
    var downloadCounter = 0

    @Volatile
    @JvmField
    var concurrentLimit: Int = dispatcher.configuration.concurrentLimit

    @JvmField
    val logger = dispatcher.logger

    @JvmField
    val downloadTracker = DownloadTracker()

    @JvmField
    var executor: ExecutorService? = Executors.newCachedThreadPool()

    /** Ids stopped after their slot was taken but before their task started. */
    private val stoppedEarly = HashSet<Int>()

    fun throwIfClosed() {
        if (closed) throw EngineException("DownloadManager is already shutdown.", 0)
    }

    /**
     * Returns false once closed or when the counter has reached the limit, so a limit of 0 accepts
     * nothing.
     */
    fun canAccommodate(): Boolean = synchronized(lock) { !closed && downloadCounter < concurrentLimit }

    fun contains(id: Int): Boolean = synchronized(lock) { currentDownloads.containsKey(id) }

    /**
     * Runs [download] on the calling (pool) thread and frees its slot at the end. A download that
     * is no longer queued (a pass that read the queue before it ran and ended) does not run again.
     */
    fun runDownload(download: RequestInfo) {
        val task = FileDownloadTask(download, dispatcher)
        synchronized(lock) {
            // Three cases give the slot back without running: a cancel before the start, a closed
            // executor, or a row that is not QUEUED. A paused, cancelled or missing row counts as
            // not QUEUED.
            if (stoppedEarly.remove(download.id) || closed || dispatcher.store.get(download.id)?.status != Status.QUEUED) {
                release(download.id)
                return
            }
            currentDownloads[download.id] = task
        }
        try {
            task.run()
        } finally {
            synchronized(lock) {
                // After a cancel and restart, a newer task may hold this id; the identity check
                // keeps that task from losing its slot here.
                if (currentDownloads[download.id] === task) release(download.id)
            }
            // The processor is signalled after every run, whatever the outcome.
            dispatcher.processor.sendBackOffResetSignal()
        }
    }

    private fun release(id: Int) {
        currentDownloads.remove(id)
        // The counter is clamped at 0, so a second release of the same id never drives it
        // negative.
        downloadCounter = maxOf(0, downloadCounter - 1)
        synchronized(downloadTracker.lock) { downloadTracker.entries.remove(id) }
    }

    /** Stops download [id]; returns its latest state when it was running. */
    fun cancel(id: Int): RequestInfo? {
        val task = synchronized(lock) {
            if (!currentDownloads.containsKey(id)) return null
            val running = currentDownloads[id]
            // A slot with no task yet is marked, so runDownload gives it back when it starts. A
            // running task's slot is freed now, before the task is interrupted.
            if (running == null) stoppedEarly.add(id) else release(id)
            running
        }
        // interrupt is called after the lock has been left.
        return task?.interrupt()
    }

    fun close() {
        val running = synchronized(lock) {
            closed = true
            // Only started tasks are collected. Slots still waiting see closed in runDownload and
            // give themselves back.
            currentDownloads.values.filterNotNull()
        }
        running.forEach { it.interrupt() }
        // shutdownNow interrupts the pool threads. executor then becomes null, which its users
        // check before submitting work.
        executor?.shutdownNow()
        executor = null
    }
}
