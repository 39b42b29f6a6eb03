/*
 * Coordinates the plain-file engine. Public calls wrap their work as tasks and post them to the
 * engine thread under lock, and they are refused once the engine is closed. RequestStore persists
 * rows, and DownloadExecutor, PriorityListProcessor and EngineHandler are built around this
 * instance. The first task posted is EngineHandler.init, so it runs before any queued operation.
 * close sets the closed flag, stops the processor and network watcher, then posts the final
 * teardown.
 */
package app.download.task

import android.os.Handler
import android.os.Looper
import app.downloader.query.Request
import app.downloader.query.RequestStore
import app.util.Action
import com.code.app.downloader.manager.FailureCallback
import com.code.app.downloader.manager.FetchController
import dispatch.HandlerDispatcher
import dispatch.deliver
import engine.DownloadExecutor
import engine.EngineConfiguration
import engine.EngineHandler
import engine.ListenerCoordinator
import engineerrors.EngineException
import processor.PriorityListProcessor

/**
 * The plain-file download engine. Its operations run on [handlerWrapper]'s thread; results go to
 * their callbacks on the main thread ([handler]); events go to the listeners of [listenerHolder].
 */
class EventDispatcher(@JvmField val configuration: EngineConfiguration) {
    /**
     * Holds the closed check and the post together, so no task can be posted after close has set
     * the flag.
     */
    @JvmField
    val lock = Any()

    /**
     * Volatile so that throwExceptionIfClosed sees close's write on any thread.
     */
    @Volatile
    @JvmField
    var closed = false

    @JvmField
    val namespace: String = configuration.namespace

    @JvmField
    val logger = configuration.logger

    @JvmField
    val handlerWrapper = HandlerDispatcher(namespace)

    @JvmField
    val handler = Handler(Looper.getMainLooper())

    @JvmField
    val listenerHolder = ListenerCoordinator()

    @JvmField
    val store = RequestStore(configuration.context, namespace)

    /**
     * Fields initialize in declaration order, so the helpers given this are built after the store,
     * the handlers and the listener coordinator exist.
     */
    @JvmField
    val downloadManager = DownloadExecutor(this)

    @JvmField
    val processor = PriorityListProcessor(this)

    @JvmField
    val queryHandler = EngineHandler(this)

    private val networkWatcher = FetchController(configuration.context, this)

    init {
        handlerWrapper.post { queryHandler.init() }
    }

    fun throwExceptionIfClosed() {
        if (closed) throw EngineException("This fetch instance has been closed. Create a new instance.", 0)
    }

    /** The short name some callers use; same as [throwExceptionIfClosed]. */
    fun throwIfClosed() = throwExceptionIfClosed()

    /** Adds [requests] to the queue; [onResult] gets the (RequestInfo, DownloadError) pairs. */
    fun enqueue(requests: List<Request>, onResult: Action?, onError: FailureCallback?) {
        post(DownloadTask(requests, this, onError, onResult, 0))
    }

    /** Puts failed or cancelled downloads back in the queue. */
    fun retry(ids: List<Int>, onResult: Action?, onError: FailureCallback?) {
        // This DownloadTask constructor gets no-op callbacks in place of nulls, while enqueue
        // passes its callbacks through as given.
        post(DownloadTask(this, ids, onError ?: FailureCallback { }, onResult ?: Action { }))
    }

    /** Stops the downloads and deletes their rows and files. */
    fun delete(ids: List<Int>, callback: Action?) = run(callback) { queryHandler.delete(ids) }

    /** Stops the downloads and deletes their rows; the files stay. */
    fun remove(ids: List<Int>, callback: Action?) = run(callback) { queryHandler.remove(ids) }

    fun getDownloads(callback: Action) = run(callback) { queryHandler.getDownloads() }

    private fun post(task: () -> Any?) {
        synchronized(lock) {
            throwExceptionIfClosed()
            handlerWrapper.post { task() }
        }
    }

    /**
     * Hands block and callback to deliver inside a task, so the block runs on the engine thread.
     */
    private fun run(callback: Action?, block: () -> Any?) = post { deliver(callback, null, block) }

    /** Stops every download and the engine thread. */
    fun close() {
        synchronized(lock) {
            // A second close returns here, so the teardown runs only once.
            if (closed) return
            closed = true
        }
        processor.stop()
        networkWatcher.release()
        // Posted on handlerWrapper directly, because the private post would throw now that closed
        // is set. The store and the thread are closed on the engine thread itself.
        handlerWrapper.post {
            downloadManager.close()
            store.close()
            handlerWrapper.close()
        }
    }
}
