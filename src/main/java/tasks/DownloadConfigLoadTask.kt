/*
 * Runs one of two background jobs chosen by `mode`. Mode 0 waits briefly for the presenter's
 * signal source and builds a query URL from the request parameters. It may pass that URL through
 * the signal source, then loads it into the presenter's web view. Mode 1 reads a `DownloadConfig`
 * from the `File` given to `execute`, overlays saved preferences on it on the main thread and
 * hands it to `ConfigApplyTask`. In mode 1, `callback` must be set before the task completes, or
 * the loaded config is discarded.
 */
package tasks

import com.code.app.R
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.Uri
import android.os.AsyncTask
import android.os.Environment

import com.code.app.downloader.manager.ConfigApplyTask
import com.code.app.downloader.manager.DownloadManager3
import com.code.app.downloader.model.DownloadConfig
import com.google.android.gms.internal.ads.L4_2
import com.google.android.gms.internal.ads.M4_2
import com.google.android.gms.internal.ads.S7_2
import holders.RegexMatch
import listeners.ConfigAppliedListener
import logging.AdLog
import app.downloader.query.AppHelpers

import java.io.File
import java.util.ArrayList
import java.util.TreeMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

// mode 0 builds the request URL for the presenter's web view; mode 1 reads a config file and applies saved preferences.
class DownloadConfigLoadTask private constructor(
    val mode: Int,
    var owner: Any?,
) : AsyncTask<Any, Any, Any>() {
    /**
     * Mode 1 with no owner: the caller must assign `callback` and pass a `File` to `execute`.
     */
    constructor() : this(1, null)

    /**
     * Mode 0 keeps the presenter as the owner for both the background and main-thread steps.
     */
    constructor(presenter: DownloadPresenter) : this(0, presenter)

    /** The settings screen's name for the [owner] of mode 1 (its RegexMatch). */
    var callback: Any?
        get() = owner
        set(value) { owner = value }

    /**
     * Runs off the main thread, and the result type depends on the mode: a URL string for mode 0
     * and the read config for mode 1.
     */
    override fun doInBackground(vararg params: Any?): Any? = when (mode) {
        0 -> {
            val presenter = owner as DownloadPresenter
            try {
                // Blocks for at most 1000 ms. On timeout, interruption or failure the cause is
                // logged, `signalSource` keeps its previous value and the URL is built anyway.
                presenter.signalSource = presenter.signalSourceFuture.get(1000, TimeUnit.MILLISECONDS) as L4_2
            } catch (cause: InterruptedException) {
                AdLog.warn("", cause)
            } catch (cause: ExecutionException) {
                AdLog.warn("", cause)
            } catch (cause: TimeoutException) {
                AdLog.warn("", cause)
            }

            val uriBuilder = Uri.Builder()
            uriBuilder.scheme("https://").appendEncodedPath(S7_2.d.n() as String)
            uriBuilder.appendQueryParameter("query", presenter.requestParams.query as String?)
            uriBuilder.appendQueryParameter("pubId", presenter.requestParams.pubId as String?)
            uriBuilder.appendQueryParameter("mappver", presenter.requestParams.appVersion as String?)

            // A `TreeMap` yields keys in ascending order, so extra parameters go in sorted order:
            // keys "b" then "a" are appended as a, then b.
            val params = presenter.requestParams.extraParams as TreeMap<String, String>
            for (key in params.keys) {
                uriBuilder.appendQueryParameter(key, params[key])
            }

            // The result joins the presenter's prefix and this URL's encoded query with "#"; the
            // path built above does not appear in the result.
            var url = uriBuilder.build()
            val adsResponse = presenter.signalSource

            if (adsResponse != null) {
                try {
                    // If processing throws `M4_2`, the failure is logged and the unmodified URL is
                    // kept.
                    url = L4_2.d(url, adsResponse.b.b(presenter.context))
                } catch (cause: M4_2) {
                    AdLog.warn("Unable to process ad data", cause)
                }
            }

            "${presenter.urlPrefix()}#${url.encodedQuery}"
        }
        else -> {
            // `params` must hold a `File` at index 0; an empty argument list throws.
            AppHelpers.readDownloadConfig(params[0] as File)
        }
    }

    override fun onCancelled(result: Any?) {
        when (mode) {
            1 -> {
                // Mode 1 drops its owner on cancellation, so the task no longer holds that object;
                // `onPostExecute` does not run for a cancelled task.
                onCancelled()
                owner = null
            }
            else -> super.onCancelled(result)
        }
    }

    /**
     * Runs on the main thread with the result of `doInBackground`.
     */
    override fun onPostExecute(result: Any?) {
        when (mode) {
            0 -> {
                val presenter = owner as DownloadPresenter
                val url = result as String?
                val webView = presenter.webView
                // A missing web view or a null URL means nothing is loaded.
                if (webView != null && url != null) {
                    webView.loadUrl(url)
                }
            }
            else -> {
                // The background result must be a non-null `DownloadConfig`, or the cast throws.
                val current = result as DownloadConfig
                // With no owner set, no preferences are applied and the config is dropped.
                val request = owner as RegexMatch?
                if (request != null) {
                    val resources = request.resources as Resources
                    val preferences = request.preferences as SharedPreferences
                    val defaultPath = Environment.getExternalStorageDirectory().absolutePath
                    // If nothing is saved, the download location falls back to the external
                    // storage root.
                    val targetPath = preferences.getString(resources.getString(2131952310), defaultPath)
                    current.setDownloadLocation(targetPath!!)

                    // The thread count is stored as a string that defaults to "3"; a non-numeric
                    // value throws `NumberFormatException`.
                    val threadCount = preferences.getString(resources.getString(2131952317), "3")!!.toInt()
                    current.setThreadCount(threadCount)

                    val onlyWifi = preferences.getBoolean(resources.getString(2131952315), false)
                    current.setOnlyWifi(onlyWifi)

                    val parallel = preferences.getBoolean(resources.getString(R.string.pref_key_parallel_download), false)
                    current.setParallelDownload(parallel)

                    val whitelist = preferences.getString(resources.getString(2131952318), null)
                    val hostList = if (whitelist != null) {
                        // Splits the saved list on commas and drops blank entries, so
                        // "a.com,,b.com" gives [a.com, b.com]; an absent preference gives null.
                        whitelist.split(",").filter {
                            (it as String).isNotEmpty()
                        }
                    } else null
                    current.setLimitHostList(hostList as ArrayList<String>?)

                    current.normalize()

                    val clipboardMonitor = preferences.getBoolean(resources.getString(2131952319), false)
                    current.setClipboardMonitor(clipboardMonitor)

                    // Notifications, essential progress and Wi-Fi images and videos default to on;
                    // the other flags default to off.
                    val showNotification = preferences.getBoolean(resources.getString(2131952330), true)
                    current.setShowNotification(showNotification)

                    val speedLimit = preferences.getBoolean(resources.getString(2131952313), false)
                    current.setSpeedLimit(speedLimit)

                    val essentialProgress = preferences.getBoolean(resources.getString(2131952314), true)
                    current.setEssentialProgress(essentialProgress)

                    val wifiImages = preferences.getBoolean(resources.getString(2131952325), true)
                    current.setWifiImages(wifiImages)

                    val wifiVideos = preferences.getBoolean(resources.getString(2131952323), true)
                    current.setWifiVideos(wifiVideos)

                    val headers = preferences.getString(resources.getString(2131952327), null)
                    current.setDefaultHeader(headers)

                    val userAgent = preferences.getString(resources.getString(2131952328), null)
                    current.setUserAgent(userAgent)

                    // The updated config goes to a new `ConfigApplyTask` with a new listener; the
                    // manager passed along may be null.
                    ConfigApplyTask(
                        request.context as Context,
                        request.manager as DownloadManager3?,
                        ConfigAppliedListener(),
                    ).execute(current)
                }
                // The owner is cleared after every mode-1 completion, whether or not the config
                // was applied.
                owner = null
            }
        }
    }
}
