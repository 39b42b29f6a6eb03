/*
 * Runs one deferred action, chosen by an integer kind, on a target object that is passed in
 * untyped. One Runnable class therefore serves posting sites across downloads, playback, UI and
 * lifecycle code. run() switches on kind, and each branch casts target to the type it expects. A
 * target of the wrong type fails with ClassCastException at that cast. Branches work on the
 * target's own state, often under that object's lock, and several hand further tasks to executors
 * or handlers instead of doing the work inline.
 */
package app.bridge

import actions.PendingAction
import billing.BillingManager
import callbacks.ErrorCallback
import clipboard.ClipboardUtils
import codec.CodecCallback
import data.DownloadDatabase
import data.DownloadInfo
import app.downloader.query.AppHelpers
import fetch.FetchAction
import fetch.FetchClientTask
import fetch.FetchListener
import fullscreen.FullscreenRestorer
import logging.LogTree
import media.MediaComponent
import model.FetchError
import model.NetworkType
import network.NetworkUtils
import playback.PlayerController
import playback.ProgressListener
import prefs.PreferenceStore
import processor.PriorityListProcessor
import requests.PendingRequest
import scheduler.SerialExecutor
import tasks.DeferredTask
import app.util.AppUtils
import me.drakeet.support.toast.ToastCompat
import ui.ToastUtils
import urls.UrlUtils
import video.SphericalVideoView

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.lifecycle.Q_2
import androidx.lifecycle.Lifecycle
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat

import com.code.app.downloader.hls.HlsDownloadTask
import com.code.app.downloader.manager.FetchController
import com.code.app.sheetview.BottomDialogExitConfirmation
import com.code.app.sheetview.SheetView
import com.code.app.view.base.BaseActivity
import com.code.app.view.download.DownloadListAction
import com.code.app.view.download.DownloadListFragment
import com.code.app.downloader.model.DownloadStatus
import com.code.app.view.download.DownloadListViewModel
import com.code.app.view.more.MoreTabFragment
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.analytics.DefaultAnalyticsCollector
import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView
import com.google.android.gms.internal.ads.Vc
import com.google.android.material.carousel.CarouselLayoutManager

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CompletableDeferred

/**
 * Runs one of several deferred actions on [target], selected by [kind].
 */
class TaskDispatcher(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : Runnable {

    /**
     * Kinds 0 to 28 each map to one private handler. Any other value, negative ones included,
     * refreshes the download list, so kind 29 and kind -1 both end in refreshDownloadList.
     */
    override fun run() {
        when (kind) {
            0 -> scheduleWork()
            1 -> runPlayerEvent()
            2 -> refreshMedia()
            3 -> runPendingAction()
            4 -> dispatchProgress()
            5 -> recreateActivity()
            6 -> releaseAnalytics()
            7 -> releaseSurface()
            8 -> resetExitDialogBackground()
            9 -> resetSheetBackground()
            10 -> reportEnqueueFailure()
            11 -> processPriorityList()
            12 -> completeRequest()
            13 -> notifyRequestCallback()
            14 -> applyThemeChanges()
            15 -> runFetchAction()
            16 -> restoreFullscreen()
            17 -> populateMoreTab()
            18 -> completeFlush()
            19 -> refreshCarousel()
            20 -> invalidateMenu()
            21 -> runPendingRunnable()
            22 -> dispatchActivityTask()
            23 -> dispatchLifecycleEvents()
            24 -> completeCoroutine()
            25 -> runDeferredTask()
            26 -> completeHlsTask()
            27 -> flushPending()
            28 -> checkClipboardUrl()
            else -> refreshDownloadList()
        }
    }

    /**
     * Decrements the pending flush count under the callback's lock, and only the call that brings
     * it to exactly zero runs flushInternal. With two flushes queued, the first call leaves 1 and
     * returns; the second reaches 0 and flushes. Once shutDown is set, nothing happens.
     */
    private fun completeFlush() {
        val callback = target as CodecCallback
        synchronized(callback.lock) {
            if (!callback.shutDown) {
                val remaining = --callback.pendingFlushCount
                if (remaining > 0L) {
                    return
                }
                // A negative count means more completions arrived than flushes were queued. It is
                // stored as internalException instead of being thrown, and the method returns
                // without flushing.
                if (remaining < 0L) {
                    val exception = IllegalStateException()
                    // Re-entering a monitor the thread already holds is allowed on the JVM, so
                    // this nested block on the same lock does not deadlock.
                    synchronized(callback.lock) {
                        callback.internalException = exception
                    }
                    return
                }
                callback.flushInternal()
                return
            }
        }
    }

    /**
     * Posts a FetchClientTask of kind 3 to the fetch handler rather than running it here.
     * throwIfClosed runs first under the same lock, so the post happens only if that check returns
     * normally.
     */
    private fun flushPending() {
        val fetcher = target as FetchController
        LogTree.debug()
        val fetch = fetcher.fetch
        synchronized(fetch.lock) {
            fetch.throwIfClosed()
            fetch.handler.post(FetchClientTask(fetch, 3))
        }
    }

    /**
     * Hands a WorkTask of kind 3, built on the runner, to its task executor. The cast fails for
     * any executor that is not a SerialExecutor.
     */
    private fun scheduleWork() {
        val holder = target as WorkRunner
        val executor = holder.taskExecutor
        val task = WorkTask(holder, 3)
        (executor as SerialExecutor).execute(task)
    }

    private fun runPlayerEvent() {
        val view = target as DefaultTimeBar
        // Ends a key-driven scrub: stopScrubbing(false) is private in ExoPlayer 2.19.1, so only
        // its redraw is done here.
        view.invalidate()
    }

    private fun refreshMedia() {
        val module = target as MediaComponent
        module.refresh()
    }

    private fun runPendingAction() {
        val action = target as PendingAction
        action.invoke()
    }

    /**
     * Position and duration are read again from the controller for each listener, so listeners
     * later in the queue can see newer values. A null player reports 0 for both. Iterating a
     * ConcurrentLinkedQueue does not throw if listeners are added or removed meanwhile.
     */
    private fun dispatchProgress() {
        val adView = target as Vc
        val controller = adView.G as PlayerController
        for (listener in adView.E as ConcurrentLinkedQueue<ProgressListener>) {
            val position = controller.player?.currentPosition ?: 0L
            val duration = controller.player?.duration ?: 0L
            listener.onProgress(position, duration)
        }
    }

    private fun recreateActivity() {
        val activity = target as Activity
        if (!activity.isFinishing) {
            // From API 28 this is recreate(); older levels first try androidx's reflective relaunch
            // and fall back to recreate().
            ActivityCompat.recreate(activity)
        }
    }

    private fun releaseAnalytics() {
        // Sends the player-released event (1028) to the listeners and releases them.
        (target as DefaultAnalyticsCollector).release()
    }

    /**
     * Listeners hear onVideoSurfaceDestroyed before the surface is released, and they are told
     * only when a surface exists.
     */
    private fun releaseSurface() {
        val view = target as SphericalVideoView
        val surface = view.surface
        if (surface != null) {
            for (listener in view.videoSurfaceListeners as CopyOnWriteArrayList<SphericalGLSurfaceView.VideoSurfaceListener>) {
                listener.onVideoSurfaceDestroyed(surface)
            }
        }
        // Both fields are cleared after release, so a second run skips the listeners and releases
        // nothing.
        val texture = view.surfaceTexture
        texture?.release()
        surface?.release()
        view.surfaceTexture = null
        view.surface = null
    }

    /**
     * The current drawable is dropped first, then the resource is applied again.
     */
    private fun resetExitDialogBackground() {
        val dialog: View = target as BottomDialogExitConfirmation
        dialog.background = null
        dialog.setBackgroundResource(2131230855)
    }

    /**
     * With no content view, both ?. calls do nothing.
     */
    private fun resetSheetBackground() {
        val sheet = target as SheetView
        sheet.contentView?.setBackground(null)
        sheet.contentView?.setBackgroundResource(2131230855)
    }

    /**
     * The nullable cast lets a null target through, and then no error is reported.
     */
    private fun reportEnqueueFailure() {
        val callback = target as ErrorCallback?
        callback?.call(FetchError.ENQUEUE_NOT_SUCCESSFUL)
    }

    /**
     * Makes one pass of the priority loop. When the processor may continue and the download
     * manager has room, the pass starts pending downloads in priority order. Afterwards it
     * re-registers itself if it may still continue. canContinue is checked again before each
     * start, so a pass stops partway once it turns false.
     */
    private fun processPriorityList() {
        val processor = target as PriorityListProcessor
        if (processor.canContinue()) {
            if (processor.downloadManager.canAccommodate() && processor.canContinue()) {
                val downloads: List<*> = synchronized(processor.lock) {
                    try {
                        (processor.downloadProvider.database as DownloadDatabase)
                            .getPendingDownloads(processor.prioritySort)
                    } catch (e: Exception) {
                        // A database error counts as an empty list, which leads to the back-off
                        // below rather than an exception.
                        emptyList<Any>()
                    }
                }
                // Cleared by any download that is local or allowed on the current network, even
                // when the manager already holds it or its queue is full.
                var shouldBackoff = true
                if (downloads.isNotEmpty() && NetworkUtils.isNetworkAvailable(processor.networkInfoProvider.context)) {
                    val lastIndex = downloads.lastIndex
                    if (lastIndex >= 0) {
                        var index = 0
                        // Walks the list from the front while the manager can take more. The loop
                        // ends at the last index, when room runs out, or when a remote download
                        // finds no network.
                        while (processor.downloadManager.canAccommodate() && processor.canContinue()) {
                            val download = downloads[index] as DownloadInfo
                            val isLocal = UrlUtils.isLocalUrl(download.url)
                            // A local URL does not need the network, so only remote downloads stop
                            // the pass when connectivity is gone.
                            if (!isLocal && !NetworkUtils.isNetworkAvailable(processor.networkInfoProvider.context) ||
                                !processor.canContinue()
                            ) {
                                break
                            }
                            // The global setting wins unless it is GLOBAL_OFF. In that case the
                            // download's own type is used, and GLOBAL_OFF there too becomes ALL.
                            // For example, global GLOBAL_OFF with download WIFI_ONLY gives
                            // WIFI_ONLY.
                            val networkType = if (processor.globalNetworkType != NetworkType.GLOBAL_OFF) {
                                processor.globalNetworkType
                            } else if (download.networkType == NetworkType.GLOBAL_OFF) {
                                NetworkType.ALL
                            } else {
                                download.networkType
                            }
                            val context = processor.networkInfoProvider.context
                            // WIFI_ONLY needs a connected active Wi-Fi network, UNMETERED needs an
                            // unmetered active network, and ALL needs any available network. Other
                            // values never allow a connection, and a null active network fails the
                            // Wi-Fi test.
                            val connectionAllowed = when {
                                networkType == NetworkType.WIFI_ONLY &&
                                    (context.getSystemService("connectivity") as ConnectivityManager)
                                        .activeNetworkInfo.let {
                                            it != null && it.isConnected && it.type == ConnectivityManager.TYPE_WIFI
                                        } -> true
                                networkType == NetworkType.UNMETERED &&
                                    !(context.getSystemService("connectivity") as ConnectivityManager)
                                        .isActiveNetworkMetered -> true
                                else -> networkType == NetworkType.ALL && NetworkUtils.isNetworkAvailable(context)
                            }
                            // Listeners are told the download waits for a network even when it is
                            // local and is started anyway below.
                            if (!connectionAllowed) {
                                (processor.listenerCoordinator.mainListener as FetchListener).onWaitingNetwork(download)
                            }
                            if (isLocal || connectionAllowed) {
                                if (!processor.downloadManager.contains(download.id) && processor.canContinue()) {
                                    val manager = processor.downloadManager
                                    // Under the manager's lock, an id that is already running is
                                    // skipped and a full queue refuses the start. Otherwise the
                                    // counter, the current map and the tracker each record the id
                                    // before a QueueTask of kind 9 is executed.
                                    synchronized(manager.lock) {
                                        manager.throwIfClosed()
                                        if (manager.currentDownloads.containsKey(download.id)) {
                                            manager.logger.d("DownloadManager already running download $download")
                                        } else if (manager.downloadCounter >= manager.concurrentLimit) {
                                            manager.logger.d(
                                                "DownloadManager cannot init download $download because the download queue is full"
                                            )
                                        } else {
                                            // The id goes into currentDownloads with a null value.
                                            // containsKey still returns true for it, so a later
                                            // pass treats it as running.
                                            manager.downloadCounter++
                                            manager.currentDownloads.put(download.id, null)
                                            val tracker = manager.downloadTracker
                                            val id = download.id
                                            synchronized(tracker.lock) {
                                                (tracker.entries as LinkedHashMap<Int, Any?>).put(id, null)
                                            }
                                            val executor = manager.executor
                                            if (executor != null && !executor.isShutdown) {
                                                executor.execute(QueueTask(9, download, manager))
                                            }
                                        }
                                    }
                                }
                                shouldBackoff = false
                            }
                            // The check comes after the work, so the last item is processed before
                            // the loop ends, and index never passes lastIndex.
                            if (index == lastIndex) {
                                break
                            }
                            index++
                        }
                    }
                }
                if (shouldBackoff) {
                    // The back-off jumps from 500 ms straight to 60000 ms, then doubles on each
                    // pass that starts nothing: 500, 60000, 120000, 240000. The logged minutes are
                    // truncated whole minutes, so 60000 logs 1 and 120000 logs 2.
                    processor.backoffTime = if (processor.backoffTime == 500L) 60000L else processor.backoffTime * 2L
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(processor.backoffTime)
                    processor.logger.d("PriorityIterator backoffTime increased to $minutes minute(s)")
                }
            }
            // Re-registers for another pass even when no room was free this time, as long as the
            // processor may continue.
            if (processor.canContinue()) {
                processor.registerIterator()
            }
        }
    }

    /**
     * The completed flag limits this to one run per request. The listener gets the result and the
     * request leaves its owner's pending list. The flag is set last, so if onComplete throws, the
     * request stays listed and unmarked.
     */
    private fun completeRequest() {
        val request = target as PendingRequest
        if (!request.completed) {
            request.listener?.onComplete(request.result)
            request.owner.pendingRequests.remove(request)
            request.completed = true
        }
    }

    private fun notifyRequestCallback() {
        // The request's result callback, answered with no result.
        (target as (Any?) -> Any?).invoke(null)
    }

    /**
     * Compares the mode from getDarkModeStatus with the one stored on the activity. A difference
     * applies the new mode and recreates the activity. The stored value is then updated, so the
     * next call sees no change.
     */
    private fun applyThemeChanges() {
        val activity = target as BaseActivity
        if (!activity.isFinishing) {
            val nightMode = AppUtils.getDarkModeStatus(activity)
            if (activity.nightMode != nightMode) {
                // Only -1 through 3 reach setDefaultNightMode. Any other value is logged and the
                // global default stays as it is.
                if (nightMode != -1 && nightMode != 0 && nightMode != 1 && nightMode != 2 && nightMode != 3) {
                    Log.d("AppCompatDelegate", "setDefaultNightMode() called with an unknown mode")
                } else if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
                    // Makes the mode global and applies it to every live activity's delegate.
                    AppCompatDelegate.setDefaultNightMode(nightMode)
                }
                activity.compatDelegate.setLocalNightMode(nightMode)
                activity.delegate.applyDayNight()
                activity.recreate()
            }
            // A language change recreates the activity too, unless the theme change above already
            // did.
            val recreated = activity.nightMode != nightMode
            activity.nightMode = nightMode
            val language = AppHelpers.getPreferredLanguage(activity)
            if (!recreated && activity.language != language) {
                activity.recreate()
            }
        }
    }

    private fun runFetchAction() {
        (target as FetchAction).invoke()
    }

    /**
     * Resets the system UI flags on the decor and root views only when restoreLayout is set. The
     * listener is removed before the player is released. playerController is nulled only if both
     * calls return, and any Throwable is logged and not rethrown.
     */
    private fun restoreFullscreen() {
        val restorer = target as FullscreenRestorer
        try {
            if (restorer.restoreLayout) {
                restorer.decorView.systemUiVisibility = 1792
                restorer.rootView.systemUiVisibility = 1792
            }
            restorer.playerController?.removeListener(restorer.playerListener)
            restorer.playerController?.release()
            restorer.playerController = null
        } catch (e: Throwable) {
            LogTree.error()
        }
    }

    private fun populateMoreTab() {
        (target as MoreTabFragment).populate()
    }

    private fun refreshCarousel() {
        (target as CarouselLayoutManager).requestLayout()
    }

    private fun invalidateMenu() {
        (target as androidx.activity.ComponentActivity).invalidateMenu()
    }

    /**
     * Calls run on e when it is not null, then sets e to null, so a second call finds nothing. If
     * run throws, e is left set.
     */
    private fun runPendingRunnable() {
        val holder = target as androidx.activity.l_2
        holder.e?.let { cb ->
            cb.run()
            holder.e = null
        }
    }

    private fun dispatchActivityTask() {
        (target as androidx.activity.FullyDrawnReporter).fullyDrawnReported()
    }

    /**
     * ON_PAUSE is sent only when e is 0, and sending it also sets E. ON_STOP needs c at 0 and E
     * true, so it follows a pause sent in this call, or relies on E set earlier. When it is sent,
     * F is set.
     */
    private fun dispatchLifecycleEvents() {
        val owner = target as Q_2
        val registry = owner.H
        if (owner.e == 0) {
            owner.E = true
            registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        }
        if (owner.c == 0 && owner.E) {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            owner.F = true
        }
    }

    /**
     * A null target passes the nullable cast and nothing is completed. complete returns false on
     * an already completed deferred, so a repeat run has no effect.
     */
    private fun completeCoroutine() {
        (target as CompletableDeferred<Any?>?)?.complete(null)
    }

    private fun runDeferredTask() {
        DeferredTask.execute(target as DeferredTask)
    }

    private fun completeHlsTask() {
        (target as HlsDownloadTask).complete(null)
    }

    /**
     * The clipboard check runs only while the fragment is attached, not being removed, has an
     * activity and has not saved its state. The billing, free-space and reload steps after it run
     * in every case.
     */
    private fun checkClipboardUrl() {
        val fragment = target as DownloadListFragment
        if (!fragment.isRemoving && !fragment.isDetached && fragment.activity != null && !fragment.isStateSaved) {
            val context = fragment.context
            if (context != null) {
                // The prompt setting counts as enabled when it has never been stored.
                val promptEnabled = PreferenceStore.getDefault(fragment.requireContext())
                    .getBoolean(fragment.getString(2131952306), true)
                val url = ClipboardUtils.getClipboardUrl(context)
                // A clipboard URL is put into the URL field even when the prompt is disabled.
                if (url != null) {
                    fragment.binding.urlText.setText(url)
                    if (promptEnabled && !fragment.isRemoving && !fragment.isDetached && fragment.activity != null &&
                        !fragment.isStateSaved
                    ) {
                        val activity: Context? = fragment.activity
                        if (activity != null) {
                            // A URL equal to the last cancelled one is not offered again, and the
                            // list scan is skipped for it.
                            val wasCancelled = (fragment.preferences.get() as SharedPreferences)
                                .getString("last_cancelled_copied_url", null) == url
                            var alreadyListed = false
                            if (!wasCancelled) {
                                val size = fragment.viewModel.originalList.size
                                // The scan does not stop at a match; any entry with the same URL
                                // marks the URL as already listed.
                                for (i in 0 until size) {
                                    if (fragment.viewModel.originalList[i].download.url == url) {
                                        alreadyListed = true
                                    }
                                }
                            }
                            // A new URL opens the download dialog. A URL that is already listed or
                            // was last cancelled shows the toast once. Both keys then hold that
                            // URL, so later checks with the same URL do nothing.
                            if (!alreadyListed && !wasCancelled) {
                                fragment.showDownloadDialog(url)
                            } else if ((fragment.preferences.get() as SharedPreferences)
                                    .getString("last_cancelled_copied_url_prompt", "") != url
                            ) {
                                if (ToastUtils.isAlive(activity as? Activity)) {
                                    val toast = ToastCompat.makeText(
                                        activity,
                                        activity.resources.getText(2131952098),
                                        Toast.LENGTH_LONG
                                    )
                                    toast.show()
                                }
                                val editor = (fragment.preferences.get() as SharedPreferences).edit()
                                editor.putString("last_cancelled_copied_url", url)
                                editor.putString("last_cancelled_copied_url_prompt", url)
                                editor.apply()
                            }
                        }
                    }
                }
            }
        }
        // While billing is not ready, the action is queued, and contains keeps an equal action
        // from being added twice. Once billing is ready, the action runs at once.
        val billing = fragment.billingProvider.get() as BillingManager
        val action = DownloadListAction(fragment, 3)
        val pending = billing.pendingActions
        if (!billing.isReady) {
            if (!pending.contains(action)) {
                pending.add(action)
            }
        } else {
            action.invoke()
        }
        fragment.checkFreeSpace()
        // The list reloads only when the status filter is UNKNOWN and the file type filter is -1.
        if (fragment.viewModel.filterByStatus == DownloadStatus.UNKNOWN && fragment.viewModel.filterByFileType == -1) {
            fragment.viewModel.reload()
        }
    }

    private fun refreshDownloadList() {
        DownloadListViewModel.refreshList(target as DownloadListViewModel)
    }
}
