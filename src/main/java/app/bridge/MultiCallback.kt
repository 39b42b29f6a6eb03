/*
 * Lets one held object c answer many callback interfaces: RxJava Observer signals, Retrofit
 * results that complete a CompletableFuture, a one-way Binder call, media request results, an
 * ExoPlayer Subtitle, window insets, menu callbacks, and plain methods for route, banner-touch and
 * seek-bar events. Each method reads c again on every call and keeps no state of its own, so
 * whatever c refers to is the only shared state. onNext and onError both reduce their input to
 * AppMediator(0). onError then ends the stream with onComplete, so the observer in c sees a
 * failure as a final item.
 */
package app.bridge

import app.ads.AppMediator
import android.os.Bundle
import android.os.Parcel
import android.util.Log
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import banner.BannerController
import binder.ParcelCodecs
import castui.SeekBarController
import com.code.app.easybanner.view.BannerViewPager
import com.google.android.gms.cast.framework.media.widget.CastSeekBar
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.api.internal.RemoteCall
import android.os.Parcelable
import com.google.android.gms.internal.cast.zzcq
import com.google.android.gms.internal.cast.zzf
import okhttp3.ConnectionPool
import delegate.WindowDelegate
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.exceptions.CompositeException
import io.reactivex.rxjava3.exceptions.Exceptions
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import inject.Provider
import insets.InsetsHolder
import media.MediaClient
import media.MediaResult
import media.PendingMediaResult
import model.ModelHolder
import io.reactivex.rxjava3.core.Observer
import remote.RemoteClient
import remote.RemoteServiceProxy
import requests.RequestCallback
import requests.RequestData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.concurrent.CompletableFuture
import routing.MediaRoute
import routing.RouteController
import routing.RouteDescriptor
import routing.RouterState
import runtime.TransportRuntimeFactory
import seek.SeekOptions
import source.ManifestSource
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.text.Subtitle
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.sessions.SessionEvent
import com.google.android.gms.tasks.TaskCompletionSource
import time.TimeSync
import transport.Encoding
import transport.Event
import transport.Priority
import transport.TransportFactory

/**
 * Each method casts c to the type it needs, so an instance serves only the callbacks that match
 * what it was built with. Any other call throws ClassCastException.
 */
class MultiCallback(@JvmField val c: Any?) : OnSuccessListener<Any?>, RequestCallback, MenuPresenter.Callback, Observer<Any>, OnApplyWindowInsetsListener, RemoteCall,
    Callback<Any?>, Subtitle {

    /**
     * By default c is a new connection pool on the shared scheduler.
     */
    constructor() : this(ConnectionPool())

    /**
     * Passes completion straight to the observer in c. onError ends the stream through its own
     * call to that observer's onComplete.
     */
    override fun onComplete() {
        (c as Observer<Any>).onComplete()
    }

    /**
     * Sends c to the remote service as a one-way transaction and then completes the task with
     * null. client must be a RemoteClient whose service is a RemoteServiceProxy, and completion
     * must be a TaskCompletionSource. Any other type throws before a parcel is obtained.
     */
    override fun accept(client: Any?, completion: Any?) {
        val remoteClient = client as RemoteClient
        val taskCompletion = completion as TaskCompletionSource<Any?>
        val service = remoteClient.service as RemoteServiceProxy
        val parcelable = c as Parcelable?
        val parcel: Parcel = Parcel.obtain()

        // The header must come before the payload so the remote side can check the interface
        // descriptor.
        parcel.writeInterfaceToken(service.descriptor)
        val codecMarker = ParcelCodecs.marker

        // A leading flag tells whether a parcelable follows.
        if (parcelable == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Written with flags 0, as a plain argument rather than a return value.
            parcelable.writeToParcel(parcel, 0)
        }

        try {
            // Transaction code 1 with no reply parcel. Flag 1 is IBinder.FLAG_ONEWAY, so the call
            // does not wait for the remote side.
            service.remote.transact(1, parcel, null, 1)
        } finally {
            // Recycled in finally so the pooled parcel is returned even if transact throws.
            parcel.recycle()
        }

        // Reached only when transact did not throw. On an exception the completion is never set.
        taskCompletion.setResult(null)
    }

    /**
     * Completes the pending media result with the fixed status code 2103 and 1 as the
     * MediaResult's second argument. onRequestCompleted instead passes the request's own code and
     * 2.
     */
    override fun onRequestReplaced(requestId: Long) {
        try {
            val pending = c as PendingMediaResult
            // Only the first result for a pending call takes effect. A later one is logged, not
            // thrown.
            val status = Status(2103, null, null)
            pending.setResult(MediaResult(status, 1))
        } catch (e: IllegalStateException) {
            val logger = MediaClient.LOG

            Log.e(logger.tag, logger.format("Result already set when calling onRequestReplaced"), e)
        }
    }

    override fun onNext(item: Any) {
        // A null response raises NullPointerException. Any other response reaches the observer as
        // AppMediator(0), and its contents are not used.
        val response = item as Response<*>?
        val observer = c as Observer<Any>
        if (response == null) {
            throw NullPointerException("response == null")
        } else {
            // One AppMediator(0) goes out per non-null response, so the observer receives exactly
            // as many items as responses.
            return observer.onNext(AppMediator(0))
        }
    }

    /**
     * Acts as one cue event at time 0. getCues returns c for every time.
     */
    override fun getNextEventTimeIndex(timeUs: Long): Int {
        // getEventTimeCount gives 1 and getEventTime gives 0. Returning -1 for any time reports
        // that no later event follows, so the cue list from getCues never changes.
        return -1
    }

    /**
     * c must be a Provider whose get() returns a TransportFactory that is also a
     * TransportRuntimeFactory, or the casts throw before anything is scheduled. A transport is
     * requested again and the event scheduled on every call.
     */
    fun e(sessionEvent: SessionEvent) {
        // Sends the session event as JSON on the FIREBASE_APPQUALITY_SESSION transport at default
        // priority.
        val transportFactory = (c as Provider).get() as TransportFactory
        val encoding = Encoding("json")
        val transformer = TaskRouter(this, 24)
        (transportFactory as TransportRuntimeFactory).getTransport("FIREBASE_APPQUALITY_SESSION", encoding, transformer)
            .schedule(Event(null, sessionEvent, Priority.DEFAULT), com.google.gson.internal.b_2(27))
    }

    /**
     * Only a failed call, such as a network error, completes the future exceptionally. Retrofit
     * reports HTTP error statuses through onResponse, so a 404 still completes normally with its
     * Response.
     */
    override fun onFailure(call: Call<Any?>, t: Throwable) {
        (c as CompletableFuture<Any?>).completeExceptionally(t)
    }

    /**
     * Returns 0 whatever the index, matching the single event that getEventTimeCount reports.
     */
    override fun getEventTime(index: Int): Long {
        return 0L
    }

    /**
     * c must be a ManifestSource. Sets its time offset from TimeSync and then reloads it.
     */
    fun i() {
        val source = c as ManifestSource
        // Read under TimeSync.lock so that synced and offsetMs are seen together. The constant is
        // used until a sync has happened.
        val offsetMs = synchronized(TimeSync.lock) {
            if (TimeSync.synced) {
                TimeSync.offsetMs
            } else {
                -9223372036854775807L
            }
        }
        // Assigned on every call, so a call after a sync replaces the constant with the real
        // offset.
        source.timeOffsetMs = offsetMs
        // Refreshes only after the offset is set, so the reload sees it.
        source.refresh(true)
    }

    override fun getCues(timeUs: Long): List<Cue> {
        return c as List<Cue>
    }

    /**
     * Forwarding the Disposable lets the observer in c cancel the upstream subscription.
     */
    override fun onSubscribe(disposable: Disposable) {
        return (c as Observer<Any>).onSubscribe(disposable)
    }

    /**
     * The future gets the whole Response, not its body, so whoever waits on it must check the
     * status.
     */
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        (c as CompletableFuture<Any?>).complete(response)
    }

    /**
     * c must be a RouterState. If the controller is the pending one, a new route is built from the
     * descriptor and announced through notifyRouteChange. If it is the selected one, the selected
     * route is updated in place.
     */
    fun l(controller: RouteController?, descriptor: RouteDescriptor?, collection: Collection<*>) {
        val state = c as RouterState
        // Only the pending controller with a descriptor can switch the selected route.
        if (controller === state.pendingController && descriptor != null) {
            val provider = state.pendingRoute.provider

            val descriptorId = descriptor.id
            val uniqueId = state.createUniqueId(provider, descriptorId)
            val route = MediaRoute(provider, descriptorId, uniqueId)
            // The descriptor is applied before the identity check and before the change is
            // announced, so the notify call gets the route with its new data.
            route.applyDescriptor(descriptor)
            if (state.selectedRoute === route) {
                return
            }

            state.notifyRouteChange(state, route, state.pendingController, 3, state.pendingRoute, collection)
            // Cleared only after the notify call, which receives their old values.
            state.pendingRoute = null
            state.pendingController = null
        } else {
            // Updates from a controller that is neither pending nor selected are ignored.
            if (controller !== state.selectedController) {
                return
            }

            if (descriptor != null) {
                // The selected route object stays the same; only its descriptor and members
                // change.
                state.updateRouteDescriptor(state.selectedRoute, descriptor)
            }

            // Group members are refreshed even when no descriptor came.
            state.selectedRoute.updateGroupMembers(collection)
        }

    }

    /**
     * Unlike onRequestReplaced, the status carries the request's own statusCode and the
     * MediaResult's second argument is 2. A second result for the same pending call is caught and
     * logged in the same way.
     */
    override fun onRequestCompleted(requestId: Long, data: Any?, statusCode: Int) {
        val requestData = data as? RequestData
        try {
            val pending = c as PendingMediaResult
            val status = Status(statusCode, null, null)
            pending.setResult(MediaResult(status, 2))
        } catch (e: IllegalStateException) {
            val logger = MediaClient.LOG

            Log.e(logger.tag, logger.format("Result already set when calling onRequestCompleted"), e)
        }

    }

    /**
     * c must be a BannerController. A touch start pauses the banner, and lifting the finger
     * resumes it. Example: a second finger going down gives action 0x0105. Masked, that is 5,
     * which is neither down nor up, so the banner state stays as it was.
     */
    fun n(event: MotionEvent) {
        val controller = c as BannerController
        // A missing pager does not block handling. Only a present pager with swipeLocked set makes
        // every touch ignored.
        val pager = controller.view as BannerViewPager?
        if (pager == null || !pager.swipeLocked) {
            // Masking with 0xff drops the pointer-index bits and leaves the action code.
            val action = event.action and 0xff
            // ACTION_DOWN
            if (action == 0) {
                controller.pause()
                return
            }
            // ACTION_UP
            if (action == 1) {
                // On release the pager resumes unless keepPaused is set. Other actions change
                // nothing.
                if (controller.keepPaused) {
                    // With keepPaused set, lifting the finger pauses again instead of resuming, so
                    // the banner stays stopped after the touch.
                    controller.pause()
                    return
                }
                controller.resume()
                return
            }
        }
    }

    override fun getEventTimeCount(): Int {
        return 1
    }

    /**
     * Closing is handled by the window delegate in c, and only the menu is passed on.
     */
    override fun onCloseMenu(menu: MenuBuilder, allMenusAreClosing: Boolean) {
        return (c as WindowDelegate).closeMenu(menu)
    }

    /**
     * A non-null error becomes AppMediator(0) followed by completion. If onNext throws, that error
     * goes to onError. If onError also throws, a non-fatal pair is passed on combined.
     */
    override fun onError(error: Throwable) {
        val observer = c as Observer<Any>
        try {
            if (error == null) {
                throw NullPointerException("error == null")
            } else {
                observer.onNext(AppMediator(0))
            }
        } catch (e: Throwable) {
            try {
                observer.onError(e)
            } catch (inner: Throwable) {
                // Fatal JVM errors such as VirtualMachineError are rethrown here rather than
                // wrapped.
                Exceptions.throwIfFatal(inner)
                RxJavaPlugins.onError(CompositeException(e, inner))
            }
            // Returning here skips onComplete after onError, so the observer never gets two
            // terminal events.
            return
        }

        observer.onComplete()
    }

    override fun onOpenSubMenu(subMenu: MenuBuilder): Boolean {
        val callback = (c as WindowDelegate).window.callback
        if (callback != null) {
            callback.onMenuOpened(108, subMenu)
        }

        // Always reports the submenu as handled, even when there is no window callback.
        return true
    }

    /**
     * c must be a ModelHolder. A null result is passed on as a null Bundle. A result of another
     * type throws ClassCastException.
     */
    override fun onSuccess(result: Any?) {
        val holder = c as ModelHolder
        val bundle = result as Bundle?
        zzf.zza(holder.context, holder.options, holder.router, holder.logger, holder.tracker).zzc(bundle)
    }

    /**
     * c must be a SeekBarController. Example: with a timeline starting at 5000 and progress 1200,
     * each listener's zzb gets 6200. A listener that is not a zzcq throws ClassCastException.
     */
    fun p(progress: Int, fromUser: Boolean) {
        val controller = c as SeekBarController
        // Only user-driven changes are forwarded. The position is the timeline start plus
        // progress.
        if (fromUser) {
            for (listener in controller.listeners) {
                (listener as zzcq).zzb(controller.timeline.startPosition() + progress)
            }
        }

    }

    /**
     * Stores the left, top and right insets, not the bottom, then applies them. The insets are
     * returned unchanged.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val holder = c as InsetsHolder
        holder.leftInset = insets.systemWindowInsetLeft
        holder.topInset = insets.systemWindowInsetTop
        holder.rightInset = insets.systemWindowInsetRight
        // Applied only after all three fields are set, so applyInsets reads a consistent set.
        holder.applyInsets()
        // Returning the insets unconsumed leaves them for the view's children as well.
        return insets
    }

    /**
     * c must be a SeekBarController. Every listener gets zza(true), and then the media client
     * seeks to the timeline start plus the bar's progress.
     */
    fun r(seekBar: CastSeekBar) {
        val controller = c as SeekBarController
        val progress: Int = seekBar.progress
        val timeline = controller.timeline

        // Listeners are told before the seek starts.
        for (listener in controller.listeners) {
            (listener as zzcq).zza(true)
        }

        val mediaClient = controller.mediaClient
        // Seeks only when a media session exists. The live-edge flag is set only for a live stream
        // at its edge.
        if (mediaClient != null && mediaClient.hasMediaSession()) {
            // Example: a start of 10000 and progress 2500 seek to 12500. toLiveEdge is true only
            // when the stream is live and the timeline reports 12500 as its live edge.
            val position: Long = (timeline.startPosition() + progress).toLong()
            val toLiveEdge: Boolean = mediaClient.isLiveStream() && timeline.isLiveEdge(position)
            mediaClient.seek(SeekOptions(position, toLiveEdge))
        }
    }
}
