/*
 * Holds the download settings as public JVM fields, so Java and Kotlin code read and write them by
 * name. The no-argument constructor gives the defaults; the Context constructor copies every field
 * from the stored JSON. The setters assign without any checks, so normalize is what keeps the
 * limit and host list in shape. The function forms near the end give the notifier a call syntax
 * for the fields it reads.
 */
package com.code.app.downloader.model

import android.content.Context
import app.downloader.query.AppHelpers
import java.io.File

/**
 * Download settings, stored as download_config.json in the app's files dir (read with Gson, see
 * [AppHelpers.readDownloadConfig]) and filled from the Settings preferences by DownloadConfigLoadTask.
 */
class DownloadConfig() {
    /**
     * Null means no location chosen; PrepareDownloadTask falls back to it only when the request
     * names no folder.
     */
    @JvmField var downloadLocation: String? = null
    /** Concurrent downloads ("threads" in Settings). */
    @JvmField var concurrentLimit: Int = DEFAULT_LIMIT
    @JvmField var parallelDownload: Boolean = false
    /**
     * When true, engine requests are sent with the WIFI_ONLY network type.
     */
    @JvmField var onlyWifi: Boolean = false
    @JvmField var limitHostList: ArrayList<String>? = null
    @JvmField var clipboardMonitor: Boolean = false
    /**
     * Also decides whether startPending runs after HLS events and whether a reload refreshes the
     * summary notification.
     */
    @JvmField var showNotification: Boolean = true
    @JvmField var showThumbnail: Boolean = true
    @JvmField var scanMedia: Boolean = true
    @JvmField var speedLimit: Boolean = false
    @JvmField var essentialProgress: Boolean = true
    @JvmField var wifiImages: Boolean = true
    @JvmField var wifiVideos: Boolean = true
    @JvmField var defaultHeader: String? = null
    /**
     * Fallback User-Agent, used only when the download itself sets none.
     */
    @JvmField var userAgent: String? = null
    @JvmField var vibration: Boolean = true
    @JvmField var lights: Boolean = true
    @JvmField var failedNotification: Boolean = true
    @JvmField var failedSoundUri: String? = null
    @JvmField var completedSoundUri: String? = null

    /** Reads the stored config of [context] (defaults when there is none). */
    constructor(context: Context) : this() {
        // Each field is copied by hand; a field added to the class but not here keeps its default
        // after loading.
        val stored = AppHelpers.readDownloadConfig(File(context.filesDir, FILE_NAME))
        downloadLocation = stored.downloadLocation
        concurrentLimit = stored.concurrentLimit
        parallelDownload = stored.parallelDownload
        onlyWifi = stored.onlyWifi
        limitHostList = stored.limitHostList
        clipboardMonitor = stored.clipboardMonitor
        showNotification = stored.showNotification
        showThumbnail = stored.showThumbnail
        scanMedia = stored.scanMedia
        speedLimit = stored.speedLimit
        essentialProgress = stored.essentialProgress
        wifiImages = stored.wifiImages
        wifiVideos = stored.wifiVideos
        defaultHeader = stored.defaultHeader
        userAgent = stored.userAgent
        vibration = stored.vibration
        lights = stored.lights
        failedNotification = stored.failedNotification
        failedSoundUri = stored.failedSoundUri
        completedSoundUri = stored.completedSoundUri
    }

    fun setDownloadLocation(path: String) { downloadLocation = path }
    /**
     * The Settings thread count maps to concurrentLimit, with no clamping here.
     */
    fun setThreadCount(count: Int) { concurrentLimit = count }
    fun setOnlyWifi(value: Boolean) { onlyWifi = value }
    fun setParallelDownload(value: Boolean) { parallelDownload = value }
    fun setLimitHostList(hosts: ArrayList<String>?) { limitHostList = hosts }
    fun setClipboardMonitor(value: Boolean) { clipboardMonitor = value }
    fun setShowNotification(value: Boolean) { showNotification = value }
    fun setSpeedLimit(value: Boolean) { speedLimit = value }
    fun setEssentialProgress(value: Boolean) { essentialProgress = value }
    fun setWifiImages(value: Boolean) { wifiImages = value }
    fun setWifiVideos(value: Boolean) { wifiVideos = value }
    fun setDefaultHeader(value: String?) { defaultHeader = value }
    fun setUserAgent(value: String?) { userAgent = value }

    /** Keeps the limit in 1..[MAX_LIMIT] and the host list trimmed, lower case and without blanks. */
    fun normalize() {
        // For example, 0 becomes 1 and 25 becomes 10.
        concurrentLimit = concurrentLimit.coerceIn(1, MAX_LIMIT)
        // For example, ["  Host ", " "] becomes ["host"]; a null list stays null.
        limitHostList = limitHostList?.map { it.trim().lowercase() }?.filter { it.isNotEmpty() }
            ?.let { ArrayList(it) }
    }

    fun notificationsEnabled(): Boolean = showNotification
    fun failedNotificationsEnabled(): Boolean = failedNotification
    fun vibrationEnabled(): Boolean = vibration
    fun lightsEnabled(): Boolean = lights
    fun failedSound(): String? = failedSoundUri
    fun completedSound(): String? = completedSoundUri

    companion object {
        const val FILE_NAME = "download_config.json"
        const val DEFAULT_LIMIT = 3
        const val MAX_LIMIT = 10
    }
}
