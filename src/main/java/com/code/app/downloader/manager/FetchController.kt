/*
 * Registers a default-network callback at construction and removes it in release. Each newly
 * available network then posts a TaskDispatcher to the main thread and calls startPendingTasks on
 * the HLS queue. Registration and unregistration failures are logged through the fetch logger
 * instead of being thrown.
 */
package com.code.app.downloader.manager

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import app.bridge.TaskDispatcher
import app.download.task.EventDispatcher
import com.code.app.downloader.hls.HlsDownloadQueue

/**
 * Watches the network for the engine: when a network comes up, the queue is woken (TaskDispatcher
 * kind 27), so downloads waiting for a network (or for Wi-Fi) start without the backoff wait; the
 * HLS queue starts its waiting streams too.
 */
class FetchController(context: Context, @JvmField val fetch: EventDispatcher) {
    private val handler = Handler(Looper.getMainLooper())
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // onAvailable runs on a connectivity thread, so the engine wake-up is posted to the
            // main looper.
            handler.post(TaskDispatcher(this@FetchController, 27))
            // This is called directly on the callback thread. It starts nothing until the queue is
            // initialized and, with onlyWifi set, until Wi-Fi is connected.
            HlsDownloadQueue.instance.startPendingTasks()
        }
    }

    init {
        try {
            connectivity?.registerDefaultNetworkCallback(callback)
        } catch (e: RuntimeException) {
            fetch.logger.error("Network callback not registered", e)
        }
    }

    fun release() {
        try {
            // Unregistering a callback that was never registered throws, and that exception is
            // caught and logged here.
            connectivity?.unregisterNetworkCallback(callback)
        } catch (e: RuntimeException) {
            fetch.logger.error("Network callback not unregistered", e)
        }
    }
}
