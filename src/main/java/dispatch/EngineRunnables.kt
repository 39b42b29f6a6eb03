/*
 * Wraps engine operations as Runnables that call the query handler and route the outcome to
 * callbacks through the dispatcher's handler. deliver is the shared path: it evaluates the block
 * on the current thread, then posts either the result or a DownloadError built from the exception.
 * Cancel and retry go through DownloadTask instead. The concurrency limit only logs its failures,
 * and UrlInfoRunnable moves its work onto the manager's pool first.
 */
package dispatch

import app.download.task.DownloadTask
import app.download.task.EventDispatcher
import app.util.Action
import app.util.CallbackRunnable
import com.code.app.downloader.manager.FailureCallback
import enums.DownloadError

// Engine operations posted on the engine thread by the manager; results go to the main thread.

/** Runs [block]; its result goes to [callback], a failure to [error], both on the main thread. */
fun EventDispatcher.deliver(callback: Any?, error: Any?, block: () -> Any?) {
    // block() runs before the post, so an exception it throws is caught here and never reaches the
    // code that queued the runnable.
    try {
        handler.post(CallbackRunnable(18, callback, block()))
    } catch (e: Exception) {
        logger.error("Fetch with namespace $namespace error", e)
        // The error kind is picked from the exception's message, and the throwable is attached so
        // the callback can still reach the cause.
        val fetchError = DownloadError.fromMessage(e.message)
        fetchError.attachThrowable(e)
        handler.post(CallbackRunnable(19, error, fetchError))
    }
}

/** Cancels download [id]; [callback] gets the cancelled rows. */
class CancelRunnable(private val dispatcher: EventDispatcher, private val id: Int, private val callback: Action?) : Runnable {
    override fun run() {
        // The id list always holds just this one id.
        DownloadTask({ dispatcher.queryHandler.cancel(listOf(id)) }, dispatcher, null, callback, 2).invoke()
    }
}

/** Sets how many downloads may run at once. */
class ConcurrentLimitRunnable(private val dispatcher: EventDispatcher, private val limit: Int) : Runnable {
    override fun run() {
        try {
            // A negative limit makes the query handler throw; that error is only logged, and no
            // callback hears of it.
            dispatcher.queryHandler.setConcurrentLimit(limit)
        } catch (e: Exception) {
            dispatcher.logger.error("Fetch with namespace ${dispatcher.namespace} error", e)
        }
    }
}

/** Renames the completed download [id] to [newFileName]. */
class RenameRunnable(
    private val dispatcher: EventDispatcher,
    private val id: Int,
    private val newFileName: String,
    private val onSuccess: Action?,
    private val onError: FailureCallback?,
    private val kind: Int
) : Runnable {
    override fun run() {
        dispatcher.deliver(onSuccess, onError) { dispatcher.queryHandler.rename(id, newFileName) }
    }
}

/** Kind 0 pauses the downloads [ids], kind 1 retries them, kind 2 resumes them. */
class StatusChangeRunnable(
    private val ids: List<Int>,
    private val dispatcher: EventDispatcher,
    private val callback: Action?,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> dispatcher.deliver(callback, null) { dispatcher.queryHandler.pause(ids) }
            // Missing callbacks become no-op ones, so DownloadTask always gets non-null callbacks.
            // Any kind other than 0 or 1 falls to resume.
            1 -> DownloadTask(dispatcher, ids, FailureCallback { }, callback ?: Action { }).invoke()
            else -> dispatcher.deliver(callback, null) { dispatcher.queryHandler.resume(ids) }
        }
    }
}

/** Probes [url]: [onSuccess] gets its UrlInfo (status and headers), [onError] the failure. */
class UrlInfoRunnable(
    private val dispatcher: EventDispatcher,
    private val url: String,
    private val headers: Map<String, String>?,
    private val onSuccess: Action?,
    private val onError: FailureCallback?,
    private val kind: Int
) : Runnable {
    override fun run() {
        // The request goes to a pool thread, so a slow server does not hold up the engine thread.
        val executor = dispatcher.downloadManager.executor ?: return
        // deliver then runs on the pool thread, but its result is still posted through the
        // dispatcher's handler.
        executor.execute { dispatcher.deliver(onSuccess, onError) { dispatcher.queryHandler.getServerResponse(url, headers) } }
    }
}
