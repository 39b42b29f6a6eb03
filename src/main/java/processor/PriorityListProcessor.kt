/*
 * Runs the download queue as delayed passes posted on the dispatcher's handler. start resets the
 * wait and posts the first pass, each pass can post the next one through registerIterator, and
 * stop removes the pending pass. The public fields give the pass the dispatcher's configuration,
 * logger, listeners and download access. backoffTime is the shared delay between passes.
 */
package processor

import android.content.Context
import app.bridge.TaskDispatcher
import app.download.task.EventDispatcher
import app.downloader.query.DownloadQueryHandler
import engine.EngineHandler

/** Gives the processor's pass access to the device's network state. */
class NetworkInfoProvider(@JvmField val context: Context)

/**
 * The download queue: every pass (TaskDispatcher kind 11) starts the queued downloads the
 * concurrent limit and the network rules (Wi-Fi only, unmetered) allow. When nothing could start,
 * the next pass waits longer (backoff); any change to the queue resets the wait.
 */
class PriorityListProcessor(private val dispatcher: EventDispatcher) {
    @JvmField
    val lock = Any()

    @JvmField
    val prioritySort = dispatcher.configuration.prioritySort

    @Volatile
    @JvmField
    var backoffTime = DEFAULT_BACKOFF

    @JvmField
    val logger = dispatcher.logger

    @Volatile
    @JvmField
    var globalNetworkType = dispatcher.configuration.globalNetworkType

    @JvmField
    val networkInfoProvider = NetworkInfoProvider(dispatcher.configuration.context)

    @JvmField
    val listenerCoordinator = dispatcher.listenerHolder

    val downloadProvider: EngineHandler
        get() = dispatcher.queryHandler

    @JvmField
    val downloadManager = dispatcher.downloadManager

    @Volatile
    private var stopped = true

    private val iterator = TaskDispatcher(this, 11)

    /**
     * A pass is scheduled only while the processor is started and the dispatcher is not closed.
     */
    fun canContinue(): Boolean = !stopped && !dispatcher.closed

    fun start() {
        stopped = false
        sendBackOffResetSignal()
    }

    fun stop() {
        // The flag is set before the pending pass is removed, so a pass that calls
        // registerIterator in the meantime schedules nothing.
        stopped = true
        unregisterIterator()
    }

    /** Schedules the next pass after [backoffTime]. */
    fun registerIterator() {
        if (canContinue()) dispatcher.handlerWrapper.postDelayed(iterator, backoffTime)
    }

    private fun unregisterIterator() {
        DownloadQueryHandler(1, dispatcher.handlerWrapper, iterator).invoke(null)
    }

    /** Something changed in the queue: run the next pass soon. */
    fun sendBackOffResetSignal() {
        // Held under lock so that concurrent resets don't interleave their clear and post steps.
        synchronized(lock) {
            backoffTime = DEFAULT_BACKOFF
            unregisterIterator()
            registerIterator()
        }
    }

    companion object {
        const val DEFAULT_BACKOFF = 500L
    }
}
