package com.code.app.downloader.manager

import android.content.Context
import okhttp3.OkHttpClient

/** Other names of the one download manager. */
typealias DownloadManager3 = DownloadManager2

/** The app's one [DownloadManager2] (the DI component hands out the same instance). */
object DownloadManagerProvider {
    @Volatile
    private var instance: DownloadManager2? = null

    @JvmStatic
    fun getInstance(context: Context): DownloadManager2 = getInstance(context, null)

    /** The manager, built on first use with [client] (a plain client when null). */
    @JvmStatic
    @Synchronized
    fun getInstance(context: Context, client: OkHttpClient?): DownloadManager2 {
        instance?.let { return it }
        val manager = DownloadManager2()
        manager.context = context.applicationContext
        manager.okHttpClient = client ?: OkHttpClient()
        instance = manager
        return manager
    }
}
