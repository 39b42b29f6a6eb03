/*
 * Keeps one DownloadManager2 per process. It is rebuilt when requested with a different
 * application context, and the old manager's fetch and the HLS queue singleton are released first.
 */
package com.code.app.downloader.manager

import android.content.Context
import com.code.app.downloader.hls.HlsDownloadQueue
import okhttp3.OkHttpClient

/** Other names of the one download manager. */
typealias DownloadManager3 = DownloadManager2

/**
 * The app's one [DownloadManager2] (the DI component hands out the same instance). The DI
 * component of a new Application (a new run of the app in the same process, as under a test host)
 * gets a new manager; the previous one's engine and HLS queue are released.
 */
object DownloadManagerProvider {
    @Volatile
    private var instance: DownloadManager2? = null

    @JvmStatic
    fun getInstance(context: Context): DownloadManager2 = instance ?: getInstance(context, null)

    /** The manager of [context]'s application, built on first use with [client] (a plain client when null). */
    @JvmStatic
    @Synchronized
    fun getInstance(context: Context, client: OkHttpClient?): DownloadManager2 {
        val app = context.applicationContext
        instance?.let { old ->
            if (old.context === app) return old
            old.fetch?.close()
            // The released queue's downloads stop, and the next HlsDownloadQueue.instance creates
            // a new queue.
            HlsDownloadQueue.release()
        }
        val manager = DownloadManager2()
        manager.context = app
        manager.okHttpClient = client ?: OkHttpClient()
        instance = manager
        return manager
    }
}
