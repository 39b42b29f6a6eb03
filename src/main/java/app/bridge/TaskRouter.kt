/*
 * Packs many unrelated callbacks into one object. Each interface method casts owner to the type it
 * expects, and apply, execute, construct and invoke also branch on index to choose among several
 * behaviours, so the owner and index given at construction must match the method the caller will
 * invoke. The other methods ignore index. The secondary constructors keep only part of their
 * arguments and either fix the index or pass it through to the primary constructor. A mismatched
 * owner fails with a ClassCastException at the first cast.
 */
package app.bridge

import adloader.NativeAdRequest
import adlogging.AdsLog
import com.google.android.exoplayer2.analytics.AnalyticsCollector
import analytics.PlaybackAnalyticsListener
import android.content.ClipData
import android.content.SharedPreferences
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.RemoteException
import android.util.Log
import android.view.Display
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.view.ViewCompat
import androidx.core.view.f_2
import androidx.core.view.g_2
import androidx.privacysandbox.ads.adservices.java.internal.a_2
import com.google.android.exoplayer2.audio.AudioAttributes
import builders.MetricsBuilder
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import codec.ScoreProvider
import com.adsource.lib.AdSource
import com.code.app.view.base.BaseActivity
import com.code.app.view.download.WebSignInFragment
import com.code.domain.app.model.App
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaMetadata
import com.google.android.exoplayer2.q0_2
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.y_2
import com.google.android.gms.internal.ads.Lt
import com.google.android.gms.internal.ads.uc
import com.google.android.gms.internal.ads.xb
import com.google.firebase.sessions.EventGDTLogger
import com.google.firebase.sessions.SessionEvent
import com.google.firebase.sessions.SessionEvents
import com.google.gson.internal.ObjectConstructor
import com.google.gson.internal.UnsafeAllocator
import content.CompatWrapper
import crashnative.NativeComponentProxy
import com.google.android.exoplayer2.decoder.DecoderCounters
import deferral.ComponentProvider
import deferral.DeferredHandler
import eventstore.CursorReaders
import eventstore.EventDatabase
import eventstore.TransactionBlocks
import com.google.android.exoplayer2.extractor.FlacStreamMetadata as StreamMetadata
import extractor.TimestampConverter
import guard.CriticalSection
import inputcontent.ContentInfoImpl
import listener.OnItemClickListener
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Deferred
import app.more.ActivityActions
import app.logging.CrashReporter as AppLog
import mapping.ResultSource
import mapping.ResultValue
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.util.ListenerSet
import com.google.android.exoplayer2.util.Log as MediaLog
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.metadata.Metadata
import metrics.ClientMetrics
import metrics.DropReason
import nativeads.NativeAdLoadedListener
import prefs.PreferencesProvider
import base.BaseListAdapter
import com.google.gson.internal.reflect.ReflectionHelper as ReflectionText
import rewards.RewardListener
import screen.DisplayListener
import com.google.android.exoplayer2.text.CueGroup
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import transform.Transformer
import transportctx.EventContext
import com.google.android.exoplayer2.video.VideoSize
import videoframe.FrameReleaseHelper

/**
 * One callback object standing in for many small ones: [index] selects the behaviour
 * and [owner] is the object that behaviour works on.
 */
class TaskRouter(
    val owner: Any?,
    val index: Int
) : CriticalSection, ListenerSet.Event<Any>, DeferredHandler, Continuation<Any?, Any?>, TimestampConverter,
    RewardListener, Transformer, ScoreProvider, CallbackToFutureAdapter.Resolver<Any?>,
    Toolbar.OnMenuItemClickListener, OnItemClickListener, ObjectConstructor<Any?>,
    NativeAdLoadedListener, DisplayListener {

    /**
     * Keeps only loadData and fixes the index at 5, the value invoke maps to onLoadError; the
     * collector, period id, error and cancel flag are dropped.
     */
    constructor(
        collector: AnalyticsCollector?,
        periodId: MediaSource.MediaPeriodId?,
        loadData: LoadEventInfo?,
        error: IOException?,
        wasCanceled: Boolean
    ) : this(loadData, 5)

    override fun getScore(item: Any?): Int {
        // The item scores 1 only when its MIME type equals format.sampleMimeType or the alternative MIME type
        // for the format, and the codec also reports the format as supported. Every other codec
        // scores 0.
        val format = owner as Format
        val codecInfo = item as MediaCodecInfo
        val mimeType = codecInfo.mimeType
        // A codec whose MIME type matches neither value returns 0 at once, before
        // isFormatSupported is called.
        if (mimeType != format.sampleMimeType && mimeType != MediaCodecUtil.getAlternativeCodecMimeType(format)) {
            return 0
        }
        if (codecInfo.isFormatSupported(format)) {
            return 1
        }
        return 0
    }

    /**
     * Index 13 passes the value through unchanged after checking the owner's type. Any other index
     * encodes a session event to JSON, logs it at debug level, and returns its UTF-8 bytes.
     */
    override fun apply(value: Any?): Any? {
        when (index) {
            13 -> {
                owner as ResultSource
                return value as ResultValue
            }
            else -> {
                owner as EventGDTLogger
                val event = value as SessionEvent
                val json = SessionEvents.SESSION_EVENT_ENCODER.encode(event)
                Log.d("EventGDTLogger", "Session Event: " + json)
                return json.toByteArray(Charsets.UTF_8)
            }
        }
    }

    /**
     * Completes the adapter's future when the deferred finishes; the returned string is the tag
     * the adapter uses to describe that future.
     */
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        val deferred = owner as Deferred<*>
        deferred.invokeOnCompletion(a_2(completer, deferred))
        return "Deferred.asListenableFuture"
    }

    /**
     * Converts microseconds to a sample index and clamps it into the stream. At 44100 Hz,
     * 2,000,000 µs gives 88200, which is kept only if the stream has more than 88200 samples, and
     * negative input becomes 0. Multiplying before dividing keeps the integer division from
     * truncating to whole seconds.
     */
    override fun timeUsToTargetTime(timeUs: Long): Long {
        val metadata = owner as StreamMetadata
        return Util.constrainValue(timeUs * metadata.sampleRate / 1000000L, 0L, metadata.totalSamples - 1L)
    }

    /**
     * A destroyed request does not store the ad and returns early. Otherwise the ad joins
     * loadedAds and a debug line names the placement.
     */
    override fun onNativeAdLoaded(ad: xb) {
        val request = owner as NativeAdRequest
        if (request.isDestroyed) {
            ad.a()
            return
        }
        request.loadedAds.add(ad)
        AppLog.debug("Admob Native Ad " + request.placement.id + " loaded")
    }

    /**
     * Opens the clicked app's store URL; entries without one are ignored.
     */
    override fun onItemClick(adapter: BaseListAdapter, view: View, position: Int) {
        val activity = owner as android.app.Activity
        val storeUrl = (adapter.getItem(position) as App).storeUrl
        if (storeUrl != null) {
            ActivityActions.openUrl(activity, storeUrl)
        }
    }

    /**
     * Returns true only when the edit text consumes the whole payload, since
     * ViewCompat.performReceiveContent returns null in that case. A failed permission request
     * returns false before anything is delivered.
     */
    fun onCommitContent(contentInfo: CompatWrapper, flags: Int, opts: Bundle?): Boolean {
        val editText = owner as AppCompatEditText
        var extras = opts
        val sdkInt = Build.VERSION.SDK_INT
        // Bit 1 asks for the content URI permission to be granted before use.
        if (sdkInt >= 25 && (flags and 1) != 0) {
            try {
                (contentInfo.impl as ContentInfoImpl).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            // The unwrapped platform object travels in a copy of the extras, so the caller's
            // Bundle is not modified; a null opts becomes a fresh Bundle.
            val wrapped = (contentInfo.impl as ContentInfoImpl).unwrap() as Parcelable
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", wrapped)
        }
        val impl = contentInfo.impl as ContentInfoImpl
        val clip = ClipData(impl.description, ClipData.Item(impl.contentUri()))
        val builder: f_2
        // API 31 and above build through CompatWrapper, while older releases fill g_2 directly;
        // both paths use the same clip and the source value 2.
        if (sdkInt >= 31) {
            builder = CompatWrapper(clip, 2)
        } else {
            val compatBuilder = g_2()
            builder = compatBuilder
            compatBuilder.e = clip
            compatBuilder.E = 2
        }
        builder.m(impl.linkUri())
        builder.setExtras(extras)
        return ViewCompat.performReceiveContent(editText, builder.build()) == null
    }

    /**
     * Stores the provided component in availableComponent once the deferred provider resolves; the
     * debug line is written only when that log tag allows debug level.
     */
    override fun handle(provider: ComponentProvider) {
        val proxy = owner as NativeComponentProxy
        if (Log.isLoggable("FirebaseCrashlytics", 3)) {
            Log.d("FirebaseCrashlytics", "Crashlytics native component now available.", null)
        }
        proxy.availableComponent.set(provider.get() as NativeComponentProxy)
    }

    /**
     * The amount stays 0 when the reward item has no source or reading it throws RemoteException,
     * so the event is still sent, with 0.
     */
    override fun onUserEarnedReward(item: Lt) {
        val adSource = owner as AdSource?
        if (adSource != null) {
            val rewardSource = item.e as uc?
            var amount = 0
            if (rewardSource != null) {
                try {
                    amount = rewardSource.zze()
                } catch (e: RemoteException) {
                    AdsLog.error("Could not forward getAmount to RewardItem", e)
                }
            }
            adSource.notifyEvent(2, amount)
        }
    }

    /**
     * Index 0 reads the drop metrics, 1 purges expired events, 2 clears the drop metrics and
     * stamps the upload time, and any other index reschedules the stored events. Branches 0 to 2
     * each run in one transaction that commits only if setTransactionSuccessful is reached, so an
     * exception rolls the work back.
     */
    override fun execute(): Any? {
        when (index) {
            0 -> {
                val store = owner as EventDatabase
                // The prepared builder is handed, with the shared map, to the cursor reader that
                // turns the dropped-event rows into ClientMetrics.
                val builder = MetricsBuilder(14)
                builder.window = null
                builder.logSources = ArrayList<Any?>()
                builder.globalState = null
                builder.appNamespace = ""
                val map = HashMap<Any?, Any?>()
                val database: SQLiteDatabase = store.getDatabase()
                database.beginTransaction()
                try {
                    val metrics = EventDatabase.readCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>()
                        ),
                        CursorReaders(store, map, builder, 2)
                    ) as ClientMetrics
                    database.setTransactionSuccessful()
                    return metrics
                } finally {
                    database.endTransaction()
                }
            }
            1 -> {
                val store = owner as EventDatabase
                // Example: at 1,000,000 ms with a maximum age of 600,000 ms, the cutoff is
                // 400,000, and every event stamped earlier than that is expired.
                val cutoff = store.wallClock.getTime() - store.config.maxEventAgeMs
                val database: SQLiteDatabase = store.getDatabase()
                database.beginTransaction()
                try {
                    val args = arrayOf(cutoff.toString())
                    val cursor: Cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        args
                    )
                    try {
                        // Counts are recorded per transport as MESSAGE_TOO_OLD drops before the
                        // delete, because deleted rows can no longer be counted. The same args
                        // array keeps both statements on one cutoff.
                        while (cursor.moveToNext()) {
                            val count = cursor.getInt(0)
                            val transportName = cursor.getString(1)
                            store.recordDroppedEvents(count, DropReason.MESSAGE_TOO_OLD, transportName)
                        }
                    } finally {
                        cursor.close()
                    }
                    val deleted = database.delete("events", "timestamp_ms < ?", args)
                    database.setTransactionSuccessful()
                    // Returns the number of rows the delete removed.
                    return deleted
                } finally {
                    database.endTransaction()
                }
            }
            2 -> {
                val store = (owner as UploadRunner).metricsStore as EventDatabase
                val database: SQLiteDatabase = store.getDatabase()
                database.beginTransaction()
                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()
                    // The timestamp is concatenated into the SQL as a number. Both statements
                    // commit together, so the drop log is never cleared without the upload time
                    // being stamped.
                    database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.wallClock.getTime())
                        .execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                val bootstrap = owner as SchedulerBootstrap
                @Suppress("UNCHECKED_CAST")
                val contexts = (bootstrap.eventStore as EventDatabase).runInTransaction(TransactionBlocks(0)) as Iterable<EventContext>
                for (eventContext in contexts) {
                    bootstrap.scheduler.schedule(eventContext, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Index 25 calls a no-arg constructor; any other index allocates the class through
     * UnsafeAllocator without running a constructor. Both paths wrap failures in a
     * RuntimeException whose message names the target.
     */
    override fun construct(): Any? {
        when (index) {
            25 -> {
                val constructor = owner as Constructor<*>
                try {
                    return constructor.newInstance()
                } catch (e: InstantiationException) {
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionText.constructorToString(constructor) +
                            "' with no args",
                        e
                    )
                } catch (e: InvocationTargetException) {
                    // The target exception's cause is wrapped instead of the
                    // InvocationTargetException itself, so the constructor's own error surfaces.
                    throw RuntimeException(
                        "Failed to invoke constructor '" + ReflectionText.constructorToString(constructor) +
                            "' with no args",
                        e.cause
                    )
                } catch (e: IllegalAccessException) {
                    throw RuntimeException(
                        "Unexpected IllegalAccessException occurred (Gson 2.13.1). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                        e
                    )
                }
            }
            else -> {
                val type = owner as Class<*>
                try {
                    return UnsafeAllocator.INSTANCE.newInstance(type)
                } catch (e: Exception) {
                    throw RuntimeException(
                        "Unable to create instance of " + type +
                            ". Registering an InstanceCreator or a TypeAdapter for this type, or adding a no-args constructor may fix this problem.",
                        e
                    )
                }
            }
        }
    }

    /**
     * Forwards one event to one listener, choosing the callback by index. Any unlisted index is
     * treated as a cue update, so an unexpected index paired with another owner type fails at the
     * CueGroup cast.
     */
    override fun invoke(listener: Any) {
        when (index) {
            5 -> {
                val loadData = owner as LoadEventInfo
                (listener as PlaybackAnalyticsListener).onLoadError(loadData)
            }
            6 -> {
                val playbackData = owner as q0_2
                (listener as PlaybackAnalyticsListener).onPlaybackUpdate(playbackData)
            }
            7 -> {
                val stats = owner as DecoderCounters
                (listener as PlaybackAnalyticsListener).onDecoderStats(stats)
            }
            18 -> {
                val playerData = owner as MediaMetadata
                (listener as Player.Listener).onMediaMetadataChanged(playerData)
            }
            19 -> {
                val audioConfig = owner as AudioAttributes
                (listener as Player.Listener).onAudioAttributesChanged(audioConfig)
            }
            20 -> {
                val dimensions = owner as VideoSize
                (listener as Player.Listener).onVideoSizeChanged(dimensions)
            }
            21 -> {
                val metadata = owner as Metadata
                (listener as Player.Listener).onMetadata(metadata)
            }
            22 -> {
                // Index 22 passes metadata read from the player object instead of a stored
                // MediaMetadata.
                val player = owner as y_2
                (listener as Player.Listener).onMediaMetadataChanged(player.c.o0)
            }
            else -> {
                val cues = owner as CueGroup
                (listener as Player.Listener).onCues(cues)
            }
        }
    }

    /**
     * Example: at 60 Hz the vsync duration is 16,666,666 ns and the offset, 80 percent of it, is
     * 13,333,332 ns.
     */
    override fun onDisplayChanged(display: Display?) {
        val helper = owner as FrameReleaseHelper
        if (display != null) {
            helper.vsyncDurationNs = (1E09 / display.refreshRate).toLong()
            helper.vsyncOffsetNs = helper.vsyncDurationNs * 80L / 100L
            return
        }
        MediaLog.w("VideoFrameReleaseHelper", "Unable to query display refresh rate")
        // Without a display, both fields get the same sentinel value instead of a duration.
        helper.vsyncDurationNs = -9223372036854775807L
        helper.vsyncOffsetNs = -9223372036854775807L
    }

    /**
     * Unlike the download popup handler, unknown ids here return false, leaving them unhandled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val fragment = owner as WebSignInFragment
        val itemId = item.itemId
        if (itemId == 2131361867) {
            // The flag is flipped in memory first, then persisted with apply, which writes
            // asynchronously, and then mirrored in the menu item's check state and title.
            fragment.isOptionEnabled = !fragment.isOptionEnabled
            // The non-null assertion throws if the default preferences are unavailable.
            val preferences: SharedPreferences = PreferencesProvider.getDefault(fragment.requireContext())!!
            val editor = preferences.edit()
            editor.putBoolean(fragment.optionPrefKey, fragment.isOptionEnabled)
            editor.apply()
            val menu: Menu? = (fragment.getBinding().toolbar as Toolbar).menu
            val toggleItem: MenuItem? = menu?.findItem(2131361867)
            if (toggleItem != null) {
                toggleItem.isChecked = fragment.isOptionEnabled
            }
            if (toggleItem != null) {
                toggleItem.title = fragment.getString(if (fragment.isOptionEnabled) 2131951660 else 2131951648)
            }
            Toast.makeText(fragment.requireContext(), fragment.getString(2131951990), Toast.LENGTH_SHORT).show()
            return true
        }
        if (itemId == 2131361879) {
            fragment.refreshPage()
            return true
        }
        return false
    }

    /**
     * Releases one count on the latch whenever the task completes, whether it succeeded or failed,
     * so a thread waiting on the latch wakes regardless of the result.
     */
    override fun then(task: Task<Any?>): Any? {
        (owner as CountDownLatch).countDown()
        return null
    }

    /**
     * Drops the collector and keeps owner and index unchanged.
     */
    constructor(collector: AnalyticsCollector?, owner: Any?, index: Int) : this(owner, index)
}
