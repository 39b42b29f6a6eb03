/*
 * Bundles many unrelated callbacks into one class whose only state is an integer type and a
 * mutable, untyped target; each interface method casts target to the class it expects and
 * delegates to it. A holder therefore serves only the callbacks that match the object it was built
 * with, and any other method throws ClassCastException. The type picks the initial target when
 * only a type is given (initialTarget), and apply is the only method that reads it to choose a
 * branch. Some calls pair up through shared objects: update reuses one 4-byte buffer, i and zzb
 * lock the same target, and onItemHoverEnter posts delayed work that onItemHoverExit cancels by
 * menu token.
 */
package app.holder

import app.adcache.AdCache
import app.adconfig.AdConfig
import app.adload.AdLoadListener
import app.adload.AdRequestKey
import app.ads.AdLoadTask
import app.ads.OverlayController
import com.bumptech.glide.load.Option
import app.check.Checks
import app.client.ClientHolder
import app.common.SettingsHelper
import app.component.ClientComponent
import app.composition.CompositionLoader
import app.composition.FileExtension
import app.composition.LoadResult
import app.display.DisplaySource
import app.event.EventSink
import app.event.NetworkEventHandler
import app.factory.FlowFactory
import app.fallback.FallbackTransform
import com.airbnb.lottie.network.LottieNetworkFetcher
import app.flow.MediaFlowable
import app.function.MapFunction
import androidx.core.os.HandlerCompat
import app.lifecycle.LifecycleToggle
import app.logging.CrashReporter as DebugLog
import app.repository.RepositoryFactory
import app.request.ClientRequest
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import rewards.RewardListener
import app.rewarded.LoadedAd
import handler.RewardedAdCallback
import app.scheduler.IoScheduler
import app.scheduler.MainScheduler
import app.settings.Settings
import app.settings.SettingsTransform
import app.state.ToggleState
import app.task.ActionRunner
import app.task.DelayedAction
import ui.ToastUtils
import app.tracking.DefaultHolder
import app.tracking.IntTracker
import com.code.app.view.more.MoreTabFragment
import com.code.data.model.instagram.InstagramResponse
import com.code.data.model.webview.WebViewResult
import com.code.domain.app.model.MediaFile
import com.google.android.gms.ads.nonagon.signalgeneration.r_2
import com.google.android.gms.internal.ads.D7_2
import com.google.android.gms.internal.ads.DC
import com.google.android.gms.internal.ads.Kw
import com.google.android.gms.internal.ads.Lt
import com.google.android.gms.internal.ads.Qi
import com.google.android.gms.internal.ads.Ut
import com.google.android.gms.internal.ads.bo
import com.google.android.gms.internal.ads.zx
import com.google.android.gms.internal.play_billing.t_2
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.MenuItemHoverListener
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import screen.DisplayListener
import com.android.billingclient.api.ProxyBillingActivityV2
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream

/**
 * target is a var, so the object every later cast works on can be swapped after construction; type
 * never changes.
 */
class MultiTypeHolder(
    @JvmField val type: Int,
    @JvmField var target: Any?
) : OnApplyWindowInsetsListener, DisplaySource, ActivityResultCallback<ActivityResult>, LifecycleToggle, EventSink, RepositoryFactory, Option.CacheKeyUpdater<Any>, AdLoadListener, MapFunction, RewardListener, MenuItemHoverListener, Kw {

    /**
     * The boolean is not stored; the holder starts with a null target, so every cast-based method
     * fails until target is assigned.
     */
    constructor(type: Int, flag: Boolean) : this(type, null as Any?)
    /**
     * Same fields as the primary constructor with the arguments in the opposite order, as
     * createCollectionItem uses with type 14.
     */
    constructor(target: Any?, type: Int) : this(type, target)
    /**
     * Only the cache is kept, as target under type 0, and parseAnimation later reads it back as
     * AnimationCache.
     */
    constructor(cache: AnimationCache, fetchConfig: LottieNetworkFetcher) : this(0, cache)
    /**
     * The target comes from initialTarget, e.g. type 16 gets the 4-byte ByteBuffer that update
     * writes into, and type 28 gets the IntTracker that record adds to.
     */
    constructor(type: Int) : this(type, initialTarget(type))

    companion object {
        @JvmStatic
        fun createCollectionItem(selected: Boolean, rowIndex: Int, rowSpan: Int, columnIndex: Int, columnSpan: Int): MultiTypeHolder {
            // obtain takes row index, row span, column index, column span, heading and selected in
            // that order; heading is always false here.
            val info = AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected)
            return MultiTypeHolder(info, 14)
        }
    }

    override fun isEnabled(): Boolean {
        // Reads the enabled flag of a ToggleState target.
        return (target as ToggleState).enabled
    }

    override fun onActivityResult(result: ActivityResult) {
        val proxyBillingActivityV2 = target as ProxyBillingActivityV2
        val outcome = result
        val resultIntent = outcome.data
        // The billing response code is derived from the result intent, which may be null when the
        // activity returned no data.
        val responseCode = t_2.e("ProxyBillingActivityV2", resultIntent).a
        val resultReceiver = proxyBillingActivityV2.G
        // The receiver is optional; when present it gets the response code and the intent extras,
        // or null extras without an intent.
        resultReceiver?.send(responseCode, resultIntent?.extras)
        val resultCode = outcome.resultCode
        // -1 is Activity.RESULT_OK, so a log line is written unless both the activity succeeded
        // and billing returned 0, e.g. resultCode 0 with responseCode 0 is still logged.
        if (resultCode != -1 || responseCode != 0) {
            t_2.h("ProxyBillingActivityV2", "External offer dialog finished with resultCode: $resultCode and billing's responseCode: $responseCode")
        }
        // Finishing runs on every path, after the receiver was notified.
        proxyBillingActivityV2.finish()
    }

    /**
     * Type 20 maps a graphql response to a MediaFile; any other type treats the input as a
     * WebViewResult.
     */
    override fun apply(o: Any?): Any = when (this.type) {
        20 -> {
            val response = o as InstagramResponse
            val mainMedia = IoScheduler.toMediaFile(response.graphql.shortCodeMedia, null)
            // For each child edge the parent media is passed as the second argument; three edges
            // give a main item with three children, and non-null children with null edges give an
            // empty list.
            if (response.graphql.shortCodeMedia.children != null) {
                val subMedias = ArrayList<MediaFile>()
                val it = response.graphql.shortCodeMedia.children?.edges
                if (it != null) {
                    for (i in it) {
                        val media = IoScheduler.toMediaFile(i.shortCodeMedia, response.graphql.shortCodeMedia)
                        subMedias.add(media)
                    }
                }
                mainMedia.children = subMedias
            }
            // Without children the main item is returned as toMediaFile built it.
            mainMedia
        }
        else -> {
            val instagramResponse = o as WebViewResult
            MainScheduler.toMediaFile(instagramResponse)
        }
    }

    override fun update(keyBytes: ByteArray, value: Any, messageDigest: MessageDigest) {
        // A null value returns before the digest is touched, so the key bytes are not added
        // either.
        val intValue = value as Int? ?: return
        messageDigest.update(keyBytes)
        val buffer = target as ByteBuffer
        // The same 4-byte buffer is shared by every call on this holder, so writes are locked and
        // the position is reset to 0; without the reset the second putInt would overflow the
        // buffer.
        synchronized(buffer) {
            buffer.position(0)
            // ByteBuffer defaults to big-endian, so value 1 adds the bytes 00 00 00 01 after the
            // key.
            messageDigest.update(buffer.putInt(intValue).array())
        }
    }

    override fun applyDisplay(downloadTask: DisplayListener) {
        // The display passed on is the WindowManager target's default display at the time of the
        // call.
        downloadTask.onDisplayChanged((target as WindowManager).defaultDisplay)
    }

    override fun logEvent(source: String?, status: Int, error: Throwable?, response: ByteArray?, headers: Map<String, String>?) {
        (this.target as NetworkEventHandler).handleEvent(source, status, error, response, headers)
    }

    override fun createRepository(obj: Any?): MediaFlowable {
        // The context and this holder are handed to an ActionRunner with code 4, and the factory
        // builds the flowable from it.
        return FlowFactory.create(ActionRunner(4, obj as Context, this))
    }

    override fun onCleared() {
    }

    override fun onUserEarnedReward(rewardItem: Lt) {
        (target as RewardedAdCallback).listener.onUserEarnedReward()
    }

    fun record(value: Int, enabled: Boolean) {
        val tracker = target as IntTracker
        // With enabled false the value is dropped.
        if (enabled) {
            tracker.add(value)
        }
    }

    override fun i(error: Throwable) {
        val settable: DC = target as Qi
        val message = error.message
        // The message may be null; it is wrapped with zx and code 5 and set while holding the
        // target's lock, the same lock zzb takes.
        synchronized(settable) { settable.n1(zx(message, 5)) }
    }

    fun verifyRequest(request: ClientRequest) {
        val config = ((target as ClientHolder).component as ClientComponent).config
        // The request is checked first, then its source id must match the configured expected id;
        // a non-String expectedId fails the cast before that comparison.
        Checks.requireValue(request)
        val expected = config.expectedId as String
        Checks.requireMatch(request.sourceId(), expected)
    }

    @Throws(IOException::class)
    fun parseAnimation(context: Context, url: String, inputStream: InputStream, extension: String?, cacheKey: String?): LoadResult {
        // This local shadows the property, so later uses of target in this method mean the
        // AnimationCache.
        val target = this.target as AnimationCache
        // A null content type counts as JSON, so the URL suffix alone can still pick ZIP or GZIP.
        val contentType = extension ?: "application/json"
        // Assigned once in whichever branch runs and read again after parsing to rebuild the cache
        // file name.
        val downloadFormat: FileExtension
        return when {
            contentType.contains("application/zip") ||
                    contentType.contains("application/x-zip") ||
                    contentType.contains("application/x-zip-compressed") ||
                    url.split("\\?".toRegex()).toTypedArray()[0].endsWith(".lottie") -> {
                DebugLog.trace()
                downloadFormat = FileExtension.ZIP
                if (cacheKey != null) {
                    // With a cache key the stream is first written to a temporary file and parsed
                    // from there under the URL as key; without one it is parsed directly with no
                    // key and nothing is cached.
                    val file = target.writeTempFile(url, inputStream, downloadFormat)
                    CompositionLoader.fromZipStream(context, ZipInputStream(FileInputStream(file)), url)
                } else {
                    CompositionLoader.fromZipStream(context, ZipInputStream(inputStream), null)
                }
            }
            contentType.contains("application/gzip") ||
                    contentType.contains("application/x-gzip") ||
                    url.split("\\?".toRegex()).toTypedArray()[0].endsWith(".tgs") -> {
                DebugLog.trace()
                downloadFormat = FileExtension.GZIP
                if (cacheKey != null) {
                    val file = target.writeTempFile(url, inputStream, downloadFormat)
                    // The gzip branch decompresses the temp file and parses it as JSON.
                    CompositionLoader.fromJsonStream(GZIPInputStream(FileInputStream(file)), url)
                } else {
                    CompositionLoader.fromJsonStream(GZIPInputStream(inputStream), null)
                }
            }
            else -> {
                DebugLog.trace()
                downloadFormat = FileExtension.JSON
                if (cacheKey != null) {
                    val file = target.writeTempFile(url, inputStream, downloadFormat)
                    CompositionLoader.fromJsonStream(FileInputStream(file.absolutePath), url)
                } else {
                    CompositionLoader.fromJsonStream(inputStream, null)
                }
            }
        }.apply {
            // Move the temporary cache file to its final name once parsing succeeded
            if (cacheKey != null && this.value != null) {
                // The temporary name is rebuilt from the URL and format, and the final path is
                // that path with every ".temp" removed.
                val sourceFile = File(target.cacheDir(), AnimationCache.fileNameFor(url, downloadFormat, true))
                val filePath = sourceFile.absolutePath.replace(".temp", "")
                val destFile = File(filePath)
                val sourceFileUpdated = sourceFile.renameTo(destFile)
                destFile.toString()
                DebugLog.trace()
                // A failed rename only logs a warning; the parsed result is still returned.
                if (!sourceFileUpdated) {
                    DebugLog.warn("Unable to rename cache file " + sourceFile.absolutePath + " to " + destFile.absolutePath + ".")
                }
            }
        }
    }

    fun showResultToast(count: Int) {
        val fragment: Fragment = target as MoreTabFragment
        // Any positive count shows one message, zero or negative the other; no toast is shown when
        // the fragment has no context.
        if (count > 0) {
            val context = fragment.context
            if (context != null) {
                ToastUtils.show(context, 2131952156)
                return
            }
        } else {
            val context = fragment.context
            if (context != null) {
                ToastUtils.show(context, 2131952146)
            }
        }
    }

    @Throws(JSONException::class)
    fun parseSettings(json: JSONObject): Settings {
        val version = json.getInt("settings_version")
        val transform: SettingsTransform
        // Only version 3 uses SettingsHelper; any other version logs and parses with
        // FallbackTransform, and a missing settings_version key makes getInt throw JSONException.
        if (version != 3) {
            Log.e(
                "FirebaseCrashlytics",
                "Could not determine SettingsJsonTransform for settings version $version. Using default settings values.",
                null
            )
            transform = FallbackTransform(10)
        } else {
            transform = SettingsHelper(10)
        }
        // The target is the SettingsHelper that the chosen transform parses into.
        return transform.parse(target as SettingsHelper, json)
    }

    fun onOverlayEvent(event: Ut) {
        val controller = target as OverlayController
        val tag = event.b
        val eventId = event.a

        // isEmpty treats null and "" alike, so the stored tag is kept in that case.
        if (!TextUtils.isEmpty(tag)) {
            // When this flag is true the incoming tag is ignored and the stored one stays.
            val isBlockConsentEnabled = AdConfig.instance.flags.read(D7_2.Jb) as Boolean
            if (!isBlockConsentEnabled) {
                controller.overlayTag = tag
            }
        }

        // The tag is written before this switch, so for 8157 a tag set above is cleared again; ids
        // not listed dispatch nothing.
        when (eventId) {
            8157 -> {
                controller.overlayTag = null
                controller.overlayInfo = null
                controller.overlayShown = false
            }
            8152 -> {
                controller.dispatch("onLMDOverlayOpened", HashMap())
            }
            8153 -> {
                controller.dispatch("onLMDOverlayClicked", HashMap())
            }
            8155 -> {
                controller.dispatch("onLMDOverlayClose", HashMap())
            }
            8160, 8161, 8162 -> {
                val error = HashMap<String, String>()
                // The id is sent as text, e.g. 8161 yields error = "8161".
                error["error"] = eventId.toString()
                controller.dispatch("onLMDOverlayFailedToOpen", error)
            }
        }

    }

    override fun onAdLoaded() {
        val loadTask = target as AdLoadTask
        ((loadTask.cache as AdCache).ads as ConcurrentHashMap<Any?, Any?>).put((loadTask.request as AdRequestKey).key, loadTask.ad as LoadedAd)
    }

    override fun onItemHoverEnter(menu: MenuBuilder, item: MenuItem) {
        val popup = target as androidx.appcompat.view.menu.h_2
        val handler = popup.I
        // A null token removes every pending callback, including delayed actions posted for other
        // menus.
        handler.removeCallbacksAndMessages(null)
        val listSize = popup.K.size
        var subMenuPosition = -1
        for (i in 0 until listSize) {
            // Entries are matched by identity on their b field; a menu not in the list leaves the
            // handler cleared and posts nothing.
            if (menu === (popup.K[i] as androidx.appcompat.view.menu.g_2).b) {
                subMenuPosition = i
                break
            }
        }
        if (subMenuPosition == -1) return
        val nextIndex = subMenuPosition + 1
        // The entry after the hovered one, or null when it is last; e.g. position 1 of 3 gives
        // K[2], position 2 gives null.
        val nextItemData = if (nextIndex < popup.K.size) popup.K[nextIndex] as androidx.appcompat.view.menu.g_2 else null
        val callback = DelayedAction(this, nextItemData, item, menu, 10, false)
        val uptime = SystemClock.uptimeMillis()
        // The menu is the token, so onItemHoverExit can cancel exactly this action; it runs 200 ms
        // after now unless cancelled.
        handler.postAtTime(callback, menu, uptime + 200L)
    }

    override fun onItemHoverExit(menu: MenuBuilder, item: MenuItem) {
        (target as androidx.appcompat.view.menu.h_2).I.removeCallbacksAndMessages(menu)
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        var insetsCompat = insets
        val coordinatorLayout = target as CoordinatorLayout
        // Work only happens when the insets differ from the stored ones. The view draws whenever
        // d() is positive or a background is set.
        // The layout keeps its own last insets (private in CoordinatorLayout); only the public
        // getter is read here.
        if (coordinatorLayout.lastWindowInsets != insets) {
            // A positive top inset counts as a status bar to draw behind.
            val topInset = insets.systemWindowInsetTop
            val drawStatusBarBackground = topInset > 0
            coordinatorLayout.setWillNotDraw(if (drawStatusBarBackground || coordinatorLayout.background != null) false else true)
            // Insets that arrive consumed skip the behaviors but still trigger the layout request.
            if (!insetsCompat.isConsumed) {
                val count = coordinatorLayout.childCount
                for (i in 0 until count) {
                    val child = coordinatorLayout.getChildAt(i)
                    // A child that fits system windows hands the insets to its behavior, which may consume them.
                    val behavior = (child.layoutParams as CoordinatorLayout.LayoutParams).behavior
                    if (child.fitsSystemWindows && behavior != null) {
                        // Each behavior gets what the previous ones left, and the loop stops at
                        // the first one that consumes them.
                        insetsCompat = behavior.onApplyWindowInsets(coordinatorLayout, child, insetsCompat)
                        if (insetsCompat.isConsumed) break
                    }
                }
            }
            // Layout is requested only on a change. The insets the behaviors left are returned.
            coordinatorLayout.requestLayout()
        }
        // When the insets equal the stored ones they are returned unchanged with no layout.
        return insetsCompat
    }

    override fun zzb(result: Any?) {
        // The result must be an r_2; it is wrapped with bo and code 16.
        val signal = result as r_2
        val settable: DC = target as Qi
        // Same lock as i, so n1 is never called on the target by both methods at once.
        synchronized(settable) { settable.n1(bo(signal, 16)) }
    }
}

// Creates the initial target object for the given holder type.
private fun initialTarget(type: Int): Any? = when (type) {
    // Four bytes hold exactly one Int, the size update writes.
    16 -> ByteBuffer.allocate(4)
    // Starts empty; whoever holds it sets the value later.
    25 -> AtomicReference<Any?>(null)
    26 -> {
        val mainLooper = Looper.getMainLooper()
        // From API 28 HandlerCompat builds the asynchronous main-thread handler directly.
        if (Build.VERSION.SDK_INT >= 28) {
            HandlerCompat.createAsync(mainLooper)
        } else {
            // Below API 28 the Handler(Looper, Callback, boolean) constructor is reached through reflection
            try {
                // The boolean argument is true, asking for the same asynchronous behavior as
                // createAsync.
                Handler::class.java
                    .getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, java.lang.Boolean.TYPE)
                    .newInstance(mainLooper, null, true)
            } catch (e: IllegalAccessException) {
                // Access, instantiation and missing-constructor failures log and fall back to a
                // plain main-looper Handler, so these cases still return a handler.
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(mainLooper)
            } catch (e: InstantiationException) {
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(mainLooper)
            } catch (e: NoSuchMethodException) {
                Log.w("HandlerCompat", "Unable to invoke Handler(Looper, Callback, boolean) constructor", e)
                Handler(mainLooper)
            } catch (e: InvocationTargetException) {
                // Here the constructor itself threw; runtime exceptions and errors are rethrown as
                // they are, checked causes are wrapped in RuntimeException.
                val cause = e.cause
                if (cause is RuntimeException) {
                    throw cause
                }
                if (cause is Error) {
                    throw cause
                }
                throw RuntimeException(cause)
            }
        }
    }
    27 -> HashMap<Any?, Any?>()
    // Starts at 0 and grows only through record calls with enabled true.
    28 -> IntTracker(0)
    else -> DefaultHolder(10)
}
