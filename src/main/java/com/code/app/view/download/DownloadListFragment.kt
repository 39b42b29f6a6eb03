/*
 * Shows the user's downloads as a list with a summary line, a free-space readout and toolbar
 * filter and sort icons, and opens, shares, deletes or plays the downloaded files.
 * createContentView must run first, because it sets binding. setupViews then builds the adapter,
 * wires the click listeners and posts bindData, which subscribes to a one-second poll and to the
 * download manager's update stream. Each update goes through onDownloadUpdated, which patches a
 * row in place or adds a queued download to the top, then refreshes the summary. Selected adapter
 * positions live in selectedIds, and a download that cannot be opened yet waits in
 * pendingDownloadUid. Both subscriptions, the playback controller and the image viewer are
 * released in onDestroy.
 */
package com.code.app.view.download

import app.util.FileIntents
import com.code.app.R
import action.DownloadFileCallback
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.ActionMode
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.view.ContextThemeWrapper
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import audio.AudioPlayback
import com.airbnb.lottie.LottieAnimationView
import com.adsource.lib.AdManager
import com.code.app.downloader.manager.DownloadManager2
import com.code.app.view.main.reward.RewardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.exceptions.Exceptions
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import com.code.app.downloader.model.DownloadStatus
import com.code.app.downloader.model.DownloadUpdate
import com.code.app.safhelper.SafPermissionRequester
import com.code.app.safhelper.SafStorageHelper
import com.code.app.safhelper.StorageHelperProvider
import com.code.app.view.base.BaseFragment
import com.code.app.view.custom.RefreshLayout
import com.code.app.view.main.report.ErrorReporter
import com.code.domain.app.model.ContentSelector
import app.di.DiComponent
import app.util.AppUtils
import com.google.android.material.appbar.AppBarLayout
import config.RemoteConfig
import databinding.FragmentDownloadListBinding
import dialog.ConfirmDialog
import downloads.DownloadAction
import format.SizeFormatter
import listener.FragmentActionListener
import mapper.DownloadItemMapper
import media.MediaFile
import com.stfalcon.imageviewer.StfalconImageViewer
import media.MediaType
import media.PlaybackTracker
import observer.IntervalConsumer
import android.support.v4.media.session.MediaSessionCompat
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import player.AudioActionReceiver
import player.AudioDescriptionAdapter
import player.AudioNotificationListener
import player.AudioNotificationManager
import player.AudioPlayer
import player.AudioPlayerProvider
import player.AudioQueueNavigator
import scan.MediaScanner
import storage.StorageHelperHost
import storage.StoragePaths
import task.ResumeTask
import toast.Toasts
import track.AudioTrack
import ui.IntervalMapper
import ui.ViewerOverlayBinding
import viewer.ViewerPageListener

import java.io.File
import java.io.IOException
import java.util.Objects
import java.util.concurrent.TimeUnit

class DownloadListFragment : BaseFragment() {

    /**
     * Injected lazily and lateinit, so any read before injection throws
     * UninitializedPropertyAccessException. updateFreeSpaceText reads the low-space threshold from
     * it.
     */
    lateinit var preferences: dagger.Lazy<SharedPreferences>

    /** The same [preferences]; the list's listeners read them under this name. */
    val preferences2: dagger.Lazy<SharedPreferences>
        get() = preferences

    /**
     * Used for the ads-consent check in shouldShowAds, for turning off auto-show in showInfoSheet
     * and for skipping the next app-open ad in requestDeleteDownload.
     */
    lateinit var adManager: dagger.Lazy<AdManager>

    lateinit var rewardAdManager: dagger.Lazy<RewardManager>

    /**
     * checkFreeSpace reports a failed or non-positive free-space reading through this reporter.
     */
    lateinit var errorReport: dagger.Lazy<ErrorReporter>

    lateinit var sharedAdsProvider: dagger.Lazy<*>

    lateinit var billingProvider: dagger.Lazy<*>

    lateinit var downloader: dagger.Lazy<DownloadManager2>

    /**
     * Assigned only in createContentView. Every method that touches views relies on that call
     * having run first.
     */
    lateinit var binding: FragmentDownloadListBinding
    /**
     * Created on first access by DownloadViewModelInitializer, with this fragment and 0.
     */
    val viewModel: DownloadListViewModel by lazy(DownloadViewModelInitializer(this, 0))
    /**
     * Stays null until setupViews runs. Readers either return early or treat a null adapter as an
     * empty list.
     */
    var downloadAdapter: DownloadListAdapter? = null
    /**
     * Holds the observer of the one-second poll that bindData starts. onDestroy disposes it.
     */
    var downloadSubscription: Disposable? = null
    /**
     * Holds the subscription to the download manager's updates. onDestroy disposes it.
     */
    var updatesSubscription: Disposable? = null
    /**
     * The viewer that was shown last. showImageViewer closes it before it opens a new one, and
     * onDestroy closes it again.
     */
    var imageViewer: StfalconImageViewer<MediaFile>? = null
    /**
     * Set by openDownloadByUid when the adapter has no items yet, so that the download can be
     * opened later. This file never clears it.
     */
    var pendingDownloadUid: String? = null

    /** The same [pendingDownloadUid], under the name the list observer uses. */
    var pendingSelection: String?
        get() = pendingDownloadUid
        set(value) {
            pendingDownloadUid = value
        }

    /**
     * toggleSelection writes the selection count into its title. While it is null, the count is
     * not shown anywhere.
     */
    @JvmField
    var actionMode: ActionMode? = null
    var guideSession: app.download.GuideSession? = null
    /**
     * Only one controller is kept. startPlayback releases the old one before it creates the next.
     */
    var playbackController: PlaybackController? = null

    /**
     * Paused and resumed through pauseTracking and resumeTracking, and released in onDestroy.
     */
    val playbackTracker = PlaybackTracker()
    /**
     * Holds adapter positions, not download ids. positionsToIds turns them into ids when the
     * action needs the downloads themselves.
     */
    val selectedIds = ArrayList<Int>()

    /** The same list as [selectedIds], under the name the action-mode callback uses. */
    @JvmField
    val selectedItems = selectedIds
    /**
     * The action-mode callback, built once with this fragment.
     */
    val dataObserver = DownloadActionModeCallback(this)

    override fun onStarted() {}
    override fun onStopped() {}
    override fun pauseTracking() = playbackTracker.onPause()
    override fun resumeTracking() = playbackTracker.onResume()

    companion object {
        /** Maps adapter positions to the ids of the downloads shown there. */
        @JvmStatic
        fun positionsToIds(fragment: DownloadListFragment, list: ArrayList<Int>): ArrayList<Int> {
            // Positions whose adapter item is null are skipped, so the result can be shorter than
            // the input. For example, positions [0, 4] where only position 0 has an item give a
            // single id.
            val ids = ArrayList<Int>()
            for (position in list) {
                val item = fragment.downloadAdapter?.getItem(position)
                if (item != null) {
                    ids.add(item.download.id)
                }
            }
            return ids
        }

        /** The name the action-mode callback uses; same as [positionsToIds]. */
        @JvmStatic
        fun collectDownloadIds(fragment: DownloadListFragment, list: ArrayList<Int>) = positionsToIds(fragment, list)
    }

    /**
     * Inflates the layout and looks up every required child by id. missingId always holds the id
     * being looked up, so when a lookup returns null the run block exits and the exception after
     * it names exactly that view.
     */
    override fun createContentView(): View {
        val view = layoutInflater.inflate(2131558492, null, false)
        var missingId = 2131361925
        run {
            // Some views are only checked to exist and are not kept in the binding.
            if (com.bumptech.glide.d_2.j(2131361925, view) as AppBarLayout? == null) return@run
            missingId = 2131361964
            val actionButton = com.bumptech.glide.d_2.j(2131361964, view) as Button? ?: return@run
            missingId = 2131362111
            val searchInput = com.bumptech.glide.d_2.j(2131362111, view) as EditText? ?: return@run
            missingId = 2131362202
            if (com.bumptech.glide.d_2.j(2131362202, view) as ConstraintLayout? == null) return@run
            missingId = 2131362239
            val emptyView = com.bumptech.glide.d_2.j(2131362239, view) ?: return@run
            // The empty-message area has its own binding, which is nested inside this one.
            val emptyLayout = databinding.LayoutEmptyMessageBinding.bind(emptyView)
            missingId = 2131362244
            if (com.bumptech.glide.d_2.j(2131362244, view) as ConstraintLayout? == null) return@run
            missingId = 2131362253
            if (com.bumptech.glide.d_2.j(2131362253, view) as ImageView? == null) return@run
            missingId = 2131362273
            val recyclerView = com.bumptech.glide.d_2.j(2131362273, view) as RecyclerView? ?: return@run
            missingId = 2131362289
            val rewardAnimation = com.bumptech.glide.d_2.j(2131362289, view) as LottieAnimationView? ?: return@run
            missingId = 2131362527
            val refreshLayout = com.bumptech.glide.d_2.j(2131362527, view) as RefreshLayout? ?: return@run
            missingId = 2131362646
            val brandContainer = com.bumptech.glide.d_2.j(2131362646, view) as LinearLayout? ?: return@run
            missingId = 2131362674
            val toolbar = com.bumptech.glide.d_2.j(2131362674, view) as Toolbar? ?: return@run
            missingId = 2131362693
            val rewardLabel = com.bumptech.glide.d_2.j(2131362693, view) as TextView? ?: return@run
            missingId = 2131362708
            val freeSpaceText = com.bumptech.glide.d_2.j(2131362708, view) as TextView? ?: return@run
            missingId = 2131362712
            val storagePathText = com.bumptech.glide.d_2.j(2131362712, view) as TextView? ?: return@run
            missingId = 2131362713
            val lowSpaceWarning = com.bumptech.glide.d_2.j(2131362713, view) as TextView? ?: return@run
            missingId = 2131362724
            val summaryText = com.bumptech.glide.d_2.j(2131362724, view) as TextView? ?: return@run
            missingId = 2131362730
            val primaryActionText = com.bumptech.glide.d_2.j(2131362730, view) as TextView? ?: return@run
            missingId = 2131362731
            val secondaryActionText = com.bumptech.glide.d_2.j(2131362731, view) as TextView? ?: return@run
            missingId = 2131362740
            val footerLayout = com.bumptech.glide.d_2.j(2131362740, view) as LinearLayout? ?: return@run
            // The inflated root must be a CoordinatorLayout; any other root type would throw
            // ClassCastException here.
            binding = FragmentDownloadListBinding(
                view as CoordinatorLayout, actionButton, searchInput, emptyLayout, recyclerView,
                rewardAnimation, refreshLayout, brandContainer, toolbar, rewardLabel, freeSpaceText,
                storagePathText, lowSpaceWarning, summaryText, primaryActionText, secondaryActionText,
                footerLayout
            )
            return binding.root
        }
        // This line is reached only when a lookup in the block above came back null.
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /** Post-create set-up of the list (BoundAction's kind 3); messages of the view model are toasted. */
    override fun onViewsReady() {
        app.bridge.BoundAction(0, this, DownloadListFragment::class.java, "onViewsReady", "onViewsReady()V", 0, 3).invoke()
        // The observer is tied to the view's lifecycle, so it stops with the view. A null or empty
        // message, or a fragment with no context, produces no toast.
        viewModel.message.observe(viewLifecycleOwner) { message ->
            val context = context
            if (!message.isNullOrEmpty() && context != null) Toasts.show(context, message)
        }
    }

    /**
     * Needs binding from createContentView. Each DownloadClickListener is the same class, and its
     * number selects which action a tap runs.
     */
    override fun setupViews() {
        val recyclerView = binding.recyclerView
        val model = viewModel
        val refreshLayout = binding.refreshLayout
        val emptyView = binding.emptyLayout.emptyView
        // The adapter receives the recycler, the view model, the refresh layout and the empty
        // view, so that it can drive them itself.
        downloadAdapter = DownloadListAdapter(this, recyclerView, model, refreshLayout, emptyView)
        binding.toolbar.setNavigationOnClickListener(DownloadClickListener(this, 6))
        binding.toolbar.setOnMenuItemClickListener(DownloadListCallbacks(this))

        // The menu item is hidden when the comma-separated domain list has more than one entry.
        val brandItem = binding.toolbar.menu?.findItem(2131361876)
        if (brandItem != null && "twitch.tv".split(",").size > 1) {
            brandItem.isVisible = false
        }

        // This menu item is hidden every time.
        binding.toolbar.menu?.findItem(2131361863)?.isVisible = false

        binding.emptyLayout.emptyView.setMessage(getString(R.string.msg_no_downloads))
        // The list starts with the refresh indicator showing.
        binding.refreshLayout.setRefreshing(true)

        binding.primaryActionText.setOnClickListener(DownloadClickListener(this, 0))
        binding.secondaryActionText.setOnClickListener(DownloadClickListener(this, 1))
        binding.actionButton.setOnClickListener(DownloadClickListener(this, 2))

        // Evaluated once here. showRewardButton can show the reward views later, when the same
        // check passes.
        val shouldShow = shouldShowAds()

        binding.rewardAnimation.visibility = if (shouldShow) View.VISIBLE else View.GONE
        // With a repeat count of 3, the animation plays four times in total.
        binding.rewardAnimation.repeatCount = 3
        binding.rewardAnimation.setOnClickListener(DownloadClickListener(this, 3))
        binding.rewardLabel.visibility = if (shouldShow) View.VISIBLE else View.GONE

        // The number of comma-separated domains picks the layout. More than two hides the brand
        // row. Fewer than two hides the brand row and shows the footer unless the flavor string
        // contains "_kc". Exactly two shows one button per domain and hides the footer.
        val domains = "twitch.tv".split(",")
        if (domains.size > 2) {
            binding.brandContainer.visibility = View.GONE
        } else if (domains.size < 2) {
            binding.brandContainer.visibility = View.GONE
            binding.footerLayout.visibility = if (!"twitch".contains("_kc")) View.VISIBLE else View.GONE
        } else {
            binding.brandContainer.visibility = View.VISIBLE
            binding.footerLayout.visibility = View.GONE

            val rootContext = requireContext()
            // This brand string is passed to every site check below.
            val rootBrand = rootContext.getString(2131952002)

            val outValue = TypedValue()
            // The borderless ripple background is resolved once and reused for every button.
            requireContext().theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, outValue, true)

            domains.forEach { base ->
                val btn = ImageButton(rootContext)
                binding.brandContainer.addView(btn)
                btn.setBackgroundResource(outValue.resourceId)

                // The checks run in order and the first match picks the icon. A domain that
                // matches none of them gets the generic web icon.
                val resId = when {
                    com.bumptech.glide.e_2.isTwitch(base, rootBrand) -> R.drawable.ic_brand_twitch
                    com.bumptech.glide.e_2.isPinterest(base, rootBrand) -> R.drawable.ic_brand_pinterest
                    com.bumptech.glide.e_2.isInstagram(base, rootBrand) -> R.drawable.ic_brand_instagram
                    com.bumptech.glide.e_2.isTiktok(base, rootBrand) -> R.drawable.ic_brand_tiktok
                    com.bumptech.glide.e_2.isFacebook(base, rootBrand) -> R.drawable.ic_brand_facebook
                    com.bumptech.glide.e_2.isTwitter(base, rootBrand) -> R.drawable.ic_brand_twitter
                    else -> R.drawable.ic_brand_web
                }
                btn.setImageResource(resId)

                // Each button is a 40 dp square with a 10 dp start margin, converted to pixels by
                // AppUtils.dpToPx.
                val params = LinearLayout.LayoutParams(AppUtils.dpToPx(40), AppUtils.dpToPx(40))
                params.marginStart = AppUtils.dpToPx(10)
                btn.layoutParams = params

                // The domain string is the payload that the click handler receives.
                btn.setOnClickListener(PayloadClickListener(this, base, 2))
            }
        }

        // bindData is deferred by 100 ms on the main looper. If the fragment has lost its context
        // by then, bindData returns and nothing is subscribed.
        Handler(Looper.getMainLooper()).postDelayed({ bindData() }, 100L)

        // The free-space text and the storage-path text share one action.
        binding.run { arrayListOf(freeSpaceText, storagePathText) }.forEach {
            it.setOnClickListener(DownloadClickListener(this, 4))
        }
        binding.lowSpaceWarning.setOnClickListener(DownloadClickListener(this, 5))
    }

    /** Polls once per second on a background scheduler and delivers the results on the main thread. */
    fun bindData() {
        // Without a context or an application context, neither stream is started.
        val context = context ?: return
        val applicationContext = context.applicationContext ?: return
        val unit = TimeUnit.SECONDS
        val computationScheduler = Schedulers.computation()
        Objects.requireNonNull(unit, "unit is null")
        Objects.requireNonNull(computationScheduler, "scheduler is null")
        // Both the initial delay and the period are 1 second, so the first tick comes one second
        // after subscription and a new tick follows every second.
        val interval = io.reactivex.rxjava3.internal.operators.observable.ObservableInterval(
            Math.max(0L, 1L), Math.max(0L, 1L), unit, computationScheduler
        )
        // IntervalMapper turns each tick into the value the consumer receives. It runs on the
        // computation thread that emits the tick.
        val mapped = io.reactivex.rxjava3.internal.operators.observable.ObservableMap(
            interval, IntervalMapper(17, this, applicationContext)
        )
        val ioScheduler = Schedulers.io()
        Objects.requireNonNull(ioScheduler, "scheduler is null")
        // subscribeOn moves only the subscribe call onto the io scheduler. The interval still
        // emits on the computation scheduler.
        val source: Observable<Long> = io.reactivex.rxjava3.internal.operators.observable.ObservableSubscribeOn(mapped, ioScheduler)
        val mainScheduler = AndroidSchedulers.mainThread()
        val bufferSize = Observable.bufferSize()
        // Throws when the buffer size is zero or negative.
        io.reactivex.rxjava3.internal.functions.ObjectHelper.verifyPositive(bufferSize, "bufferSize")
        // With ON_ERROR_MISSING as the error handler, an error in the stream ends the polling and
        // reaches RxJavaPlugins as an OnErrorNotImplementedException.
        val observer = io.reactivex.rxjava3.internal.observers.LambdaObserver(
            IntervalConsumer(this, 25), Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer()
        )
        try {
            // On a trampoline scheduler a switch of thread would add nothing, so the source is
            // subscribed directly. Otherwise every result is handed to the main thread.
            if (mainScheduler is io.reactivex.rxjava3.internal.schedulers.TrampolineScheduler) {
                source.subscribe(observer)
            } else {
                io.reactivex.rxjava3.internal.operators.observable.ObservableObserveOn(source, mainScheduler, false, bufferSize).subscribe(observer)
            }
        } catch (e: NullPointerException) {
            throw e
        } catch (e: Throwable) {
            // Fatal errors are rethrown. Any other error is first reported to RxJavaPlugins and
            // then thrown again, wrapped as the cause of a NullPointerException.
            Exceptions.throwIfFatal(e)
            RxJavaPlugins.onError(e)
            val error = NullPointerException("Actually not, but can't throw other exceptions due to RS")
            error.initCause(e)
            throw error
        }
        // The observer is kept so that onDestroy can dispose it and clear the field. A
        // second call to bindData would overwrite it without that step.
        downloadSubscription = observer
        // Every update of the download manager reaches the list on the main thread, as a snapshot.
        updatesSubscription = viewModel.downloader.updates.map { it.copy() }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { update -> DownloadListEventHandler(this, 2).invoke(update, null) }
    }

    /**
     * Does nothing while the fragment is detached, removing or has saved its state, or before the
     * adapter exists.
     */
    fun updateSummaryText()
    {
        if (context == null || isStateSaved || isRemoving || isDetached) return
        val adapter = downloadAdapter ?: return

        // The summary string is filled with six values in order: total, downloading, completed,
        // failed, paused and the formatted progress of downloaded size over total size.
        binding.summaryText.text = getString(
            2131952107,
            viewModel.summary.total,
            viewModel.summary.downloading,
            viewModel.summary.completed,
            viewModel.summary.failed,
            viewModel.summary.paused,
            SizeFormatter.formatProgress(viewModel.summary.downloadedSize, viewModel.summary.totalSize)
        )

        val loadedCount = adapter.itemCount
        val total = viewModel.summary.total

        // Loading is marked done once either the full list or the adapter holds the total. For
        // example, a total of 50 with 20 loaded gives false, and 50 loaded gives true. A total of
        // 0 is always done.
        val isDone = viewModel.originalList.size >= total || loadedCount >= total
        viewModel.loadMoreEnd.value = isDone
    }

    /** Reads the download folder's free space once the folder exists (the list's set-up, BoundAction kind 3). */
    fun loadFiles() = checkFreeSpace()

    /**
     * Skips work while the fragment is removing, detached, without an activity or has saved its
     * state.
     */
    fun checkFreeSpace() {
        if (isRemoving || isDetached || activity == null || isStateSaved) return

        val applicationContext = context?.applicationContext ?: return
        // The folder comes from preferences. When the key is unset, the default download folder is
        // used.
        val destination = viewModel.preferences.getString(getString(R.string.key_download_directory), StoragePaths.defaultDownloadDir().absolutePath)

        if (!destination.isNullOrEmpty()) {
            try {
                // The helper must be a SafStorageHelper. A ClassCastException here is caught and
                // reported like any other failure.
                val freeSpace = (StorageHelperProvider.get(applicationContext) as SafStorageHelper).getFreeSpace(destination)
                // The text is updated before the check below, so a reading of 0 is still shown on
                // screen.
                updateFreeSpaceText(freeSpace)

                // A reading of zero or less is reported as an IOException, and the method stops
                // there.
                if (freeSpace <= 0L) {
                    errorReport.get().report(IOException("Cannot get free space $destination"))
                    return
                }
            } catch (e: Throwable) {
                // Any failure, including the cast, is reported with its cause and then logged.
                errorReport.get().report(IOException("Cannot get free space $destination", e))
                app.logging.CrashReporter.logError()
            }
        }
    }

    fun updateFreeSpaceText(freeSpace: Long) {
        val context = context ?: return
        // The threshold defaults to 100 × 1024 × 1024 = 104,857,600 bytes when the preference is
        // unset.
        val minFreeSpace = preferences.get()
            .getLong(context.getString(2131952320), (100 * 1024 * 1024).toLong())

        // For example, 50 MiB free with the default threshold counts as low space: the second
        // color is used and the warning becomes visible.
        val isLowSpace = freeSpace < minFreeSpace

        binding.freeSpaceText.text = getString(
            2131952122,
            SizeFormatter.formatSize(freeSpace)
        )

        binding.freeSpaceText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (!isLowSpace) 2131100565 else 2131100564
            )
        )

        binding.lowSpaceWarning.visibility = if (!isLowSpace) View.GONE else View.VISIBLE

        // launchWhenStarted suspends until the fragment is started and then runs the task. Every
        // call launches another coroutine.
        lifecycleScope.launchWhenStarted { FreeSpaceUpdateTask(this@DownloadListFragment).invoke() }
    }

    /**
     * Looks up the row by download id with a linear scan. Updates for ids that are not in the list
     * are ignored unless their status is QUEUED.
     */
    fun onDownloadUpdated(download: DownloadUpdate) {
        val adapter = downloadAdapter
        val itemCount = adapter?.itemCount ?: 0
        val position = findPositionById(download.id)

        if (position in 0 until itemCount) {
            val item = downloadAdapter?.getItem(position)
            if (item != null) {
                // When nothing that affects the layout changed, only the progress views are refreshed.
                if (item.download.title == download.title &&
                    item.download.thumbnailUrl == download.thumbnailUrl &&
                    item.download.filePath == download.filePath &&
                    item.download.isCompleted == download.isCompleted &&
                    item.download.errorMessage == download.errorMessage &&
                    item.download.status == download.status) {

                    item.download = download

                    // A row that is not laid out returns null, so nothing is redrawn, but the item
                    // still holds the new data.
                    val view = binding.recyclerView.layoutManager?.findViewByPosition(position) as? DownloadItemViewContainer
                    view?.downloadItemView?.let { itemView ->
                        itemView.setETA(item)
                        itemView.setSpeed(item)
                        itemView.setProgress(item)
                        itemView.setDownloadState(item)
                    }
                } else {
                    item.download = download
                    downloadAdapter?.notifyItemChanged(position)
                    // A new status changes the counts of the summary line.
                    viewModel.loadSummary()
                }
            }
        } else if (download.status == DownloadStatus.QUEUED) {
            // A queued download that is not in the list goes to the top, and the manager is told
            // to start.
            addDownloadToList(DownloadItemMapper.fromUpdate(download))
            viewModel.downloader.start()
        }
        // Runs after every update, whichever branch was taken.
        updateSummaryText()
    }

    /** Adds a new download item to the top unless it is already in the list. */
    fun addDownloadToList(item: DownloadItem)
    {
        // Each new item is inserted at index 0.
        val addPos = 0
        // An item whose id is already present is dropped, and the list is not refreshed.
        if (viewModel.originalList.isNullOrEmpty()
            || viewModel.originalList.firstOrNull { it.download.id == item.download.id } == null)
            viewModel.originalList.add(addPos, item)
        else return
        refreshList()
    }

    /**
     * Re-applies the current filter, then recolors the filter and sort icons to match the current
     * choices.
     */
    fun refreshList() {
        viewModel.filterDownloads()

        updateFilterMenuColor()
        updateSortMenuColor()
    }

    fun confirmDelete(item: DownloadItem)
    {
        // Name and extension come from the path. "/d/clip.mp4" gives "clip.mp4" and "mp4", and a
        // name without a dot gives an empty extension.
        val videoFilePath = item.download.filePath
        val file = File(videoFilePath)
        val item_name = file.name
        val item_ext = file.extension
        ConfirmDialog.show(context, 2131951831, 2131951828, 2131951827, 1, item_name, DownloadFileCallback(item_ext, item_name, file, this, item))
    }

    /**
     * Order of checks: downloads that are incomplete or have no path stop here with a message.
     * Images and videos open in the viewer. Audio plays in the shared player. Any other file opens
     * externally only when the remote flag spopn is set.
     */
    fun openDownloadItem(position: Int, transitionView: View?) {
        val item = downloadAdapter?.getItem(position) ?: return
        if (!canOpenDownload(item)) return

        val hasItemIntent = item.download.filePath
        val type = MediaFile.fromDownload(item.download.fileUri, hasItemIntent).type

        if (type != MediaType.VIDEO && type != MediaType.IMAGE) {
            if (item.download.isAudio) {
                val download = item.download
                val context = context ?: return
                // The player comes from AudioPlayerProvider. Its notification manager and media
                // session are built on the first audio play and reused after that.
                val player = AudioPlayerProvider.getInstance(context) as AudioPlayer
                val playerContext = player.context
                player.notificationIconLarge = 2131231304
                player.notificationIcon = 2131231306
                AudioPlayerProvider.notificationIcon = 2131231306
                player.setForegroundMode(true)
                val channelName = context.getString(2131952265)
                val currentManager = player.notificationManager
                // First play: builds the description adapter, the notification listener, the
                // action receiver and the notification manager, then the media session and its
                // connector. The player keeps each of them.
                if (currentManager == null) {
                    val descriptionAdapter = AudioDescriptionAdapter(player)
                    player.descriptionAdapter = descriptionAdapter
                    val notificationListener = AudioNotificationListener(player)
                    val actionReceiver = AudioActionReceiver(player)
                    val adapter = player.descriptionAdapter!!
                    val manager: PlayerNotificationManager = AudioNotificationManager(
                        playerContext, channelName, adapter, notificationListener, actionReceiver,
                        player.notificationIcon
                    )
                    val smallIcon = player.notificationIcon
                    // Each setter redraws the notification only when its value changes.
                    manager.setSmallIcon(smallIcon)
                    manager.setPlayer(player.player)
                    manager.setUsePreviousActionInCompactView(true)
                    player.notificationManager = manager
                    val mediaSession = MediaSessionCompat(
                        playerContext, "audio_player_media_session", null, null
                    )
                    // The session is made active before its token is handed to the notification.
                    mediaSession.isActive = true
                    player.notificationManager?.setMediaSessionToken(mediaSession.sessionToken)
                    player.mediaSession = mediaSession
                    val session = player.mediaSession!!
                    val connector = MediaSessionConnector(session)
                    val navigator = AudioQueueNavigator(player, session)
                    // The connector swaps the old navigator out of its command receivers.
                    connector.setQueueNavigator(navigator)
                    connector.setPlayer(player.player)
                    player.sessionConnector = connector
                } else {
                    // Later plays only reattach the player to the existing notification and
                    // connector.
                    currentManager.setPlayer(player.player)
                    player.sessionConnector?.setPlayer(player.player)
                }
                // The player is prepared before the track is queued.
                player.prepare()
                val id = download.id
                // Title fallback: the title, then the display name, then the file name without
                // extension. "/m/song.mp3" gives "song".
                val title = download.title ?: download.displayName ?: File(download.filePath).nameWithoutExtension
                // The content uri is used when present; otherwise the file path is parsed.
                val uri = Uri.parse(download.fileUri.ifEmpty { download.filePath })
                val cover = download.coverPath ?: download.filePath
                // Each play replaces the queue with this single track.
                AudioPlayback.play(player, arrayListOf(AudioTrack(id, title, uri, "audio/*", cover)))
            } else if (RemoteConfig.appConfig.spopn) {
                activity?.let { activity ->
                    val mediaPath = item.download.fileUri.ifEmpty { item.download.filePath }
                    FileIntents.open(activity, mediaPath)
                }
            }
        } else {
            showImageViewer(position, transitionView)
        }
    }

    /** Same as [openDownloadByUid]; a notification tap focuses its download this way. */
    fun focusItem(downloadUid: String) = openDownloadByUid(downloadUid)

    /** Same as [openDownloadByUid]; the list observer applies a pending selection this way. */
    fun selectItem(downloadUid: String) = openDownloadByUid(downloadUid)

    /**
     * When the adapter has items but none matches the uid, nothing happens and nothing is stored
     * as pending.
     */
    fun openDownloadByUid(downloadUid: String) {
        val adapter = downloadAdapter ?: return
        if (adapter.itemCount > 0) {
            for (i in 0 until adapter.itemCount) {
                // The first row whose uid matches is opened, and the scan stops there.
                if (adapter.getItem(i)?.download?.uid == downloadUid) {
                    openDownloadItem(i, null)
                    return
                }
            }
        } else {
            // Remembered only while the list is empty.
            pendingDownloadUid = downloadUid
        }
    }

    /**
     * Builds a gallery of every completed image and video in the list, and starts it at the tapped
     * one.
     */
    fun showImageViewer(selectedPosition: Int, transitionView: View?) {
        val images = ArrayList<MediaFile>()
        var startPosition = 0

        downloadAdapter?.let { adapter ->
            for (i in 0 until adapter.itemCount) {
                val item = adapter.getItem(i) ?: continue
                if (item.download.isCompleted) {
                    val downloadFilePath = item.download.filePath
                    val media = MediaFile.fromDownload(item.download.fileUri, downloadFilePath)
                    val type = media.type
                    if (type == MediaType.IMAGE || type == MediaType.VIDEO) {
                        images.add(media)
                        // startPosition is an index into the gallery, not into the adapter. For
                        // example, rows 0 image, 1 audio, 2 video with row 2 tapped give a gallery
                        // of rows [0, 2] starting at 1. A tapped row that is not in the gallery
                        // starts it at 0.
                        if (i == selectedPosition) {
                            startPosition = images.size - 1
                        }
                    }
                }
            }
        }

        if (images.isEmpty()) return

        val imageLoader = DownloadListCallbacks(this)
        val viewerListener = DownloadListCallbacks(this)
        // The overlay uses the same missingId lookup pattern as createContentView.
        val overlayView = layoutInflater.inflate(2131558529, null, false)
        var missingId = 2131362213
        run {
            val closeButton = com.bumptech.glide.d_2.j(2131362213, overlayView) as ImageButton? ?: return@run
            missingId = 2131362225
            val actionButton = com.bumptech.glide.d_2.j(2131362225, overlayView) as ImageButton? ?: return@run
            missingId = 2131362726
            val titleText = com.bumptech.glide.d_2.j(2131362726, overlayView) as TextView? ?: return@run

            val overlayLayout = overlayView as ConstraintLayout
            val viewerBinding = ViewerOverlayBinding(overlayLayout, closeButton, actionButton, titleText)
            // The action button receives the whole gallery list as its payload.
            actionButton.setOnClickListener(PayloadClickListener(this, images, 3))
            closeButton.setOnClickListener(DownloadClickListener(this, 7))
            titleText.text = images[startPosition].name

            // The viewer is built from a context that carries the viewer theme.
            val themedContext = ContextThemeWrapper(context, R.style.ImageViewerTheme)
            val builderViewer = StfalconImageViewer.Builder(themedContext, images, imageLoader)
            builderViewer.withOverlayView(overlayLayout)
            builderViewer.withStartPosition(startPosition)
            // The page listener receives the gallery and the overlay binding.
            builderViewer.withImageChangeListener(ViewerPageListener(images, viewerBinding, this, 6))
            builderViewer.withDismissListener(viewerListener)
            if (transitionView != null) {
                // The opening transition starts from the thumbnail inside the tapped row, when
                // that view is found.
                val imageView = transitionView.findViewById<ImageView>(2131362257)
                if (imageView != null) {
                    builderViewer.withTransitionFrom(imageView)
                }
            }

            // Failures while closing, building or showing are logged and do not crash.
            try {
                // Close a viewer that is still open
                imageViewer?.let { prev ->
                    prev.close()
                }

                val viewer = builderViewer.build()
                if (images.isNotEmpty()) {
                    viewer.show(true)
                } else {
                    Log.w(themedContext.getString(2131952029), "Images list cannot be empty! Viewer ignored.")
                }
                imageViewer = viewer
            } catch (error: Throwable) {
                app.logging.CrashReporter.logError()
            }
            return
        }
        val resourceName = overlayView.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: $resourceName")
    }

    /**
     * Closes the viewer and releases the previous controller before it creates a new one.
     */
    fun startPlayback(url: String?) {
        val activity = activity ?: return

        imageViewer?.close()
        playbackController?.release()

        val factory = DiComponent.of(activity)
        // When DiComponent.of returns null, the controller stays null and nothing starts.
        playbackController = factory?.createController()
        playbackController?.start(activity, url, FragmentActionListener(this, url))
    }

    /**
     * The default color is used only when the status filter is UNKNOWN and the file-type filter is
     * -1. Any other filter switches to the highlight color.
     */
    fun updateFilterMenuColor() {
        val context = context ?: return
        val color = ContextCompat.getColor(
            context,
            if (viewModel.filterByStatus == DownloadStatus.UNKNOWN && viewModel.filterByFileType == -1) 2131099774 else 2131099782
        )
        val filterItem = binding.toolbar.menu?.findItem(2131361866)
        filterItem?.icon?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

    fun updateSortMenuColor() {
        val context = context ?: return
        // The icon turns to the highlight color when the sort field differs from MODIFIED or
        // the order differs from DESC, as the filter icon does on any change; else the default
        // color.
        val isNonDefault = viewModel.sortBy != SortBy.MODIFIED ||
                          viewModel.orderBy != OrderBy.DESC
        val color = ContextCompat.getColor(
            context,
            if (isNonDefault) 2131099782 else 2131099774
        )
        val sortMenuItem = binding.toolbar.menu?.findItem(2131361890)
        sortMenuItem?.icon?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Order of attempts: the repost site when it is preferred, then the app packages, then the
     * lite packages, then the site as a fallback, and finally a toast that names the app.
     */
    fun launchRepostApp(selector: ContentSelector) {
        val activity: Context = activity ?: return
        val repostSite = selector.repostSite
        if (!repostSite.isNullOrEmpty() && selector.repostSitePrefer) {
            openInBrowser(selector.repostSite!!)
            return
        }

        var intent: Intent? = null
        // The comma-separated packages are tried in order, and the first one with a launch intent
        // is used. For "a,b", b is tried only when a has none.
        for (pkg in (selector.repostAppPkg ?: "tv.twitch.android.app").split(",")) {
            intent = activity.packageManager.getLaunchIntentForPackage(pkg)
            if (intent != null) break
        }
        if (intent == null) {
            val repostAppPkgLite = selector.repostAppPkgLite
            if (!repostAppPkgLite.isNullOrEmpty()) {
                // The lite packages are tried only when no main package matched.
                for (pkg in (selector.repostAppPkgLite ?: "").split(",")) {
                    val launchIntent = activity.packageManager.getLaunchIntentForPackage(pkg)
                    if (launchIntent != null) {
                        intent = launchIntent
                        break
                    }
                }
            }
        }

        if (intent != null) {
            intent.addFlags(335675392)
            // A failed start is logged, and control falls through to the site fallback.
            try {
                activity.startActivity(intent)
                return
            } catch (e: Throwable) {
                app.logging.CrashReporter.logError()
            }
        }

        // Fall back to the repost site, or tell the user the app is missing
        val fallbackSite = selector.repostSite
        if (!fallbackSite.isNullOrEmpty()) {
            openInBrowser(selector.repostSite!!)
            return
        }
        val repostAppName = selector.repostAppName
        Toasts.showText(activity, activity.getString(2131951904, repostAppName ?: ""))
    }

    fun openInBrowser(url: String) {
        try {
            val uri = Uri.parse(url)
            // The main-selector intent lets the platform choose a browser app. The url is set as
            // the intent's data.
            val intent = Intent.makeMainSelectorActivity(
                "android.intent.action.MAIN",
                "android.intent.category.APP_BROWSER"
            )
            intent.data = uri
            intent.addFlags(268435456)
            activity?.startActivity(intent)
        } catch (e: Throwable) {
            app.logging.CrashReporter.warn(e)
        }
    }

    /** Deletes after confirmation, asking for storage access first when it is missing. */
    fun requestDeleteDownload(item: DownloadItem) {
        val activity = activity ?: return
        val storageHelper = StorageHelperProvider.get(activity)
        (activity as StorageHelperHost).registerStorageHelper(storageHelper)
        val filePath = item.download.filePath
        val helper = storageHelper as SafStorageHelper
        // With access already granted, the confirm dialog opens right away.
        if (helper.hasPermission(activity, filePath)) {
            confirmDelete(item)
            return
        }
        // Marks the next app-open ad to be skipped before the permission screen opens.
        adManager.get().appOpenManager.get().skipNext = true
        val callback = DownloadFileCallback(storageHelper, activity, filePath, this, item, 3)
        // preparePermission runs before the requester is fetched. The requester is then given the
        // callback and the path before the request starts.
        helper.preparePermission()
        val requester = helper.getPermissionRequester() as SafPermissionRequester
        requester.callback = callback
        requester.storagePath = filePath
        requester.requestPermission(activity, false)
    }

    fun shareDownload(item: DownloadItem) {
        if (!canOpenDownload(item)) return
        val activity = getActivity() ?: return

        val brand = RemoteConfig.appConfig

        // The site is looked up by the page url, and by the download url when there is no page
        // url.
        val site = com.bumptech.glide.e_2.m(activity, brand, item.download.pageUrl ?: item.download.url)
        val repostSite: String = site?.repostIntent ?: ""
        val repostBrand: String = site?.repostAppName ?: ""

        val fileStorageHelper = StorageHelperProvider.get(activity) as SafStorageHelper

        val videoFile = File(item.download.filePath)

        fileStorageHelper.getPermissionRequester()
        // The file is scanned before its uri is built.
        MediaScanner.scan(activity, videoFile.absolutePath)
        val videoUri = FileIntents.toUri(activity, item.download.fileUri.ifEmpty { videoFile.absolutePath })
        val mimeType =
            item.download.mimeType ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(videoFile.extension)

        // Without a uri nothing is sent, and a toast is shown instead.
        if (videoUri == null) {
            Toasts.showResource(activity, 2131951865)
            return
        }

        try {
            // A site with a repost intent gets that dedicated intent. Any other site gets a plain
            // send aimed at the site's package.
            if (repostSite.isNotEmpty()) {
                activity.startActivity(
                    FileIntents.repostIntent(
                        activity,
                        videoUri,
                        repostSite,
                        mimeType
                    )
                )
                return
            }
            FileIntents.send(
                activity,
                videoUri.toString(),
                "android.intent.action.SEND",
                site?.repostAppPkg,
                mimeType,
                activity.getString(2131951904, repostBrand)
            )
        } catch (ignored: Throwable) {
            // When either send path throws (the site's app is missing), the file is sent through
            // the chooser instead.
            FileIntents.send(
                activity,
                videoUri.toString(),
                "android.intent.action.SEND",
                null,
                mimeType,
                activity.getString(2131951904, repostBrand)
            )
        }
    }

    /**
     * Turns off ad auto-show, then shows a sheet that can be neither cancelled nor dragged away:
     * two groups of heading, text and image, followed by one button.
     */
    fun showInfoSheet() {
        val activity = activity ?: return
        adManager.get().setAutoShow(false)

        val infoSheet = com.bumptech.glide.e_2.g(activity)
        infoSheet.setTitle(2131952455)
        infoSheet.isCancelable = false
        infoSheet.isDraggable = false

        infoSheet.addHeading(2131952016)
        infoSheet.addText(2131952134, null)
        infoSheet.addImage(2131231495)

        infoSheet.addHeading(2131952017)
        infoSheet.addText(2131952135, null)
        infoSheet.addImage(2131231496)

        infoSheet.addSpace(16f)

        infoSheet.addButton(2131951691, null, null)
        infoSheet.addSpace(16f)

        infoSheet.show(null)
    }

    /**
     * Uses the same gate as setupViews. When it passes, the reward views show and the animation
     * starts.
     */
    fun showRewardButton() {
        if (!shouldShowAds()) return
        binding.rewardAnimation.visibility = View.VISIBLE
        binding.rewardLabel.visibility = View.VISIBLE
        binding.rewardAnimation.playAnimation()
    }

    /**
     * True only when the flavor string does not contain "_kc", ads consent allows ads, rwdBis is
     * non-empty and at least one rewarded ad source is configured.
     */
    fun shouldShowAds(): Boolean {
        if (!"twitch".contains("_kc") && adManager.get().adsConsent().get().canShowAds()) {
            val rwdBis = RemoteConfig.appConfig.rwdBis
            if (!rwdBis.isNullOrEmpty() && RemoteConfig.appConfig.rewardedAdSources.isNotEmpty()) {
                return true
            }
        }
        return false
    }

    fun canOpenDownload(item: DownloadItem): Boolean {
        // A download opens only when it is completed and has a non-empty path.
        if (item.download.isCompleted && item.download.filePath.length != 0) {
            return true
        }
        // Setting this value makes the observer from onViewsReady show it as a toast.
        viewModel.message.value = getString(R.string.error_download_not_complete)
        return false
    }

    /** The name the item menu uses; same as [canOpenDownload]. */
    fun hasFileAccess(item: DownloadItem) = canOpenDownload(item)

    /**
     * Linear scan over the adapter. Returns -1 when the id is missing or there is no adapter, and
     * onDownloadUpdated treats -1 as out of range.
     */
    fun findPositionById(targetId: Int): Int {
        downloadAdapter?.let { adapter ->
            for (i in 0 until adapter.itemCount) {
                val item = downloadAdapter?.getItem(i) ?: continue
                if (item.download?.id == targetId) {
                    return i
                }
            }
        }
        return -1
    }

    fun toggleSelection(position: Int) {
        // remove on an Int list removes the value, not the index. For example, toggling 3 on [3,
        // 7] leaves [7] and sets the title count to 1.
        if (selectedIds.contains(position)) {
            selectedIds.remove(position)
        } else {
            selectedIds.add(position)
        }

        val title = getString(2131952431, selectedIds.size)
        actionMode?.title = title

        // Only the toggled row is redrawn.
        downloadAdapter?.notifyItemChanged(position)
    }

    fun showSortSheet(l: List<*>, icon: Int?, colorAttribute: Int?, str: Int?, lambda: DownloadAction) {
        // An empty list shows a toast and opens no sheet.
        if (l.isEmpty()) {
            activity?.let { Toasts.showResource(it, 2131952116) }
            return
        }

        val context = activity ?: return

        // With a null icon, no sheet is shown. When icon is set, colorAttribute must be non-null,
        // or the !! throws.
        icon?.let {
            val infoSheet = com.bumptech.glide.e_2.g(context)
            infoSheet.setTitle(it)
            infoSheet.addButton(colorAttribute!!, str, FragmentActionListener(8, this, lambda))
            infoSheet.addSpace(16f)
            infoSheet.show(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Activity-result launchers must be registered while the fragment is being created, which
        // is why this happens in onCreate. Results go to DownloadListCallbacks.
        registerForActivityResult(ActivityResultContracts.RequestPermission(), DownloadListCallbacks(this))
    }

    override fun onDestroy() {
        // Releases the controller, both subscriptions and the tracker before super.onDestroy.
        playbackController?.release()
        playbackController = null
        downloadSubscription?.dispose()
        downloadSubscription = null
        updatesSubscription?.dispose()
        updatesSubscription = null
        playbackTracker.release()
        // Closing the viewer is guarded, so a failure there is logged and does not stop the rest
        // of the teardown.
        try {
            imageViewer?.close()
        } catch (e: Throwable) {
            app.logging.CrashReporter.logError()
        }
        imageViewer = null
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Moves focus onto the refresh layout whenever the fragment pauses.
        binding.refreshLayout.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        // ResumeTask runs 900 ms after every resume, on the main looper.
        Handler(Looper.getMainLooper()).postDelayed(ResumeTask(this, 28), 900L)
    }
}
