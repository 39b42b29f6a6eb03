/*
 * Loads native ads through a loader delegate built once at construction, keeps the loaded ads in a
 * first-in-first-out queue, and binds one queued ad into a NativeAdDisplay on each render. The
 * constructor sets two listeners: one queues each arriving ad and notifies the AdManager, and one
 * reports load failures. loadAds requests only enough ads to fill the queue up to config.maxAds
 * and is throttled through lastLoadTime. renderAd inflates or reuses one holder per layout id,
 * polls the oldest ad and asks for a refill once the queue is empty. After destroy, arriving ads
 * go to a() instead of the queue, and failures are no longer reported.
 */
package app.nativead

import adclient.AdListenerWrapper
import adclient.AdLoaderBuilderCall
import adclient.AdLoaderBuilderDelegate
import adclient.AdRequestData
import adclient.AdRequestDataBuilder
import adclient.ClientRegistry
import adclient.EmptyAdLoaderBuilder
import adclient.EmptyAdLoaderDelegate
import adclient.RequestParcels
import adloader.AdLoaderHandle
import adlogging.AdLog
import adrequest.AdRequestBuilder
import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build.VERSION
import android.os.RemoteException
import android.view.View
import android.widget.ImageView
import callbacks.RemoveListener
import com.adsource.lib.AdConfig
import com.adsource.lib.AdManager
import com.adsource.lib.AdRenderOptions
import com.adsource.lib.AdSource
import com.adsource.lib.AdType
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.internal.ads.Ca_2
import com.google.android.gms.internal.ads.h9_2
import java.lang.ref.WeakReference
import java.util.LinkedList
import nativedisplay.NativeAdDisplay
import nativedisplay.NativeAdHolder
import androidx.appcompat.view.menu.f_2

/**
 * Thin wrapper that preloads Google Native ads and renders into
 * [NativeAdDisplay] containers, caching one inflated holder per layout.
 */
class NativeAdLoader(
    private val context: Context,
    private val config: AdConfig,
    private val listener: AdManager?
) : AdSource() {

    /**
     * Wraps either the built delegate or, if building threw, an empty delegate, so loadAds always
     * has a delegate to call through.
     */
    private val adLoader: AdLoaderHandle
    /**
     * Ads waiting to be shown, oldest first: the load listener appends to the tail and renderAd
     * polls from the head.
     */
    private val ads = LinkedList<NativeAd>()
    /**
     * Set only by destroy and never reset, so an instance cannot be used again after destroy.
     */
    private var destroyed = false
    /**
     * Epoch milliseconds of the last request sent by loadAds; it stays 0 until the first request,
     * so the first call is never throttled.
     */
    private var lastLoadTime: Long = 0

    init {
        // Throws NullPointerException when the config has no ad unit id, so construction fails
        // before any listener is set.
        val adUnitId = config.adUnitId!!
        val clientFactory = ClientRegistry.instance.clientFactory
        val builderDelegate = AdLoaderBuilderCall(clientFactory, context, adUnitId, Ca_2())
            .execute(context, false) as AdLoaderBuilderDelegate
        try {
            // Each listener is set in its own try block, so a RemoteException from one still lets
            // the other listener and the loader be set up.
            builderDelegate.setNativeAdListener(h9_2(NativeAd.OnNativeAdLoadedListener { nativeAd ->
                val adRef = WeakReference(nativeAd)
                val activityRef = WeakReference(context as? Activity)

                // True when the loader is destroyed, the context is not an Activity, or the
                // Activity is destroyed (checked on API 17 and up); the new ad then goes to a()
                // and is not queued, so with a non-Activity context no ad is ever kept.
                fun checkDestroyed(): Boolean {
                    val act2 = activityRef.get()
                    if (destroyed || act2 == null || VERSION.SDK_INT >= 17 && act2.isDestroyed) {
                        adRef.get()?.a()
                        return true
                    }
                    return false
                }

                if (checkDestroyed()) return@OnNativeAdLoadedListener
                ads.add(nativeAd)
                // Chains another load when more than 45 s have passed since the last request; for
                // example, an ad arriving 50 000 ms after the request triggers loadAds, which
                // still refills only up to maxAds.
                if (System.currentTimeMillis() - lastLoadTime > 45000L) {
                    loadAds()
                }
                // Both callbacks fire for every queued ad, refreshed before loaded.
                listener?.onAdsRefreshed(this@NativeAdLoader)
                listener?.onAdsLoaded(this@NativeAdLoader)
            }, 1))
        } catch (e: RemoteException) {
            AdLog.warn("Failed to add google native ad listener", e)
        }
        try {
            builderDelegate.setAdListener(AdListenerWrapper(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    if (destroyed) return
                    listener?.onAdsRefreshed(this@NativeAdLoader)
                    listener?.onError(this@NativeAdLoader, adError.message)
                }
            }))
        } catch (e: RemoteException) {
            AdLog.warn("Failed to set AdListener.", e)
        }
        adLoader = try {
            AdLoaderHandle(context, builderDelegate.buildLoader())
        } catch (e: RemoteException) {
            AdLog.error("Failed to build AdLoader.", e)
            AdLoaderHandle(context, EmptyAdLoaderDelegate(EmptyAdLoaderBuilder()))
        }
    }

    override fun getConfig(): AdConfig = config

    /**
     * Ready as soon as a single ad is queued, whatever maxAds is.
     */
    override fun isReady(): Boolean = ads.isNotEmpty()

    override fun loadAds() {
        val delegate = adLoader.delegate
        // If the loading check fails, the loader is treated as idle, so a request is still
        // attempted.
        val loading = try {
            delegate.isLoading()
        } catch (e: RemoteException) {
            AdLog.warn("Failed to check if ad is loading.", e)
            false
        }
        if (loading) return
        // Refill size; for example, maxAds 3 with 1 queued ad requests 2, and a full or overfull
        // queue makes this zero or negative and stops the request.
        val needed = config.maxAds - ads.size
        // Ignores calls made within 3 s of the last request.
        if (System.currentTimeMillis() - lastLoadTime < 3000L) return
        if (needed <= 0) return
        // Set before sending, so a request that then throws RemoteException still blocks new
        // requests for the next 3 s.
        lastLoadTime = System.currentTimeMillis()
        val requestBuilder = AdRequestBuilder(6)
        val adRequest = AdRequestData(requestBuilder.dataBuilder as AdRequestDataBuilder)
        try {
            delegate.loadAds(RequestParcels.create(adLoader.context, adRequest), needed)
        } catch (e: RemoteException) {
            AdLog.error("Failed to load ads.", e)
        }
    }

    override fun renderAd(target: Any, params: AdRenderOptions, userTag: HashMap<Any, Any>) {
        if (target !is NativeAdDisplay) {
            throw IllegalArgumentException("Native ad requires a NativeAdDisplay container")
        }

        // Attach the display to the ad manager
        if (listener != null) {
            target.manager = listener
            val callback = RemoveListener(target)
            target.removeCallback = callback
            val callbacks = listener.callbacks
            // The callback is skipped when the list already holds an equal one, as judged by
            // RemoveListener's equals.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback)
            }
        }

        // Resolve variant layout
        val variantLayout = when (config.type.ordinal) {
            // Layout ids are chosen by AdType ordinal: ordinals 2 and 4 each have their own
            // layout, and any other type picks one of two by target.isCompact.
            2 -> 2131558512
            4 -> 2131558511
            else -> if (target.isCompact) 2131558514 else 2131558513
        }
        val holders = target.holders
        val root = target.adContainer

        // Empties the container before a holder is attached; any exception from removing views is
        // swallowed.
        try {
            root.removeAllViews()
        } catch (e: Throwable) {
            // ignore
        }

        // Holders are cached per layout id on the display, so each layout is inflated at most once
        // per display and reused by later renders.
        var holder = holders[variantLayout]
        if (holder == null) {
            val view = target.inflater.inflate(variantLayout, root, false)
            view.setTag(variantLayout)
            holder = NativeAdHolder(view)
            holders.put(variantLayout, holder)
        }
        // The holder is attached even when no ad is available; setLoaded(false) is reported
        // afterwards.
        root.addView(holder.root)
        target.currentHolder = holder
        val selectedHolder = holder

        val nativeAd = ads.poll()
        // Refills once the queue is empty, except for NativeExit ads; the 3 s throttle in loadAds
        // still applies.
        if (ads.size == 0 && config.type != AdType.NativeExit) {
            loadAds()
        }
        if (nativeAd == null) {
            target.setLoaded(false)
            return
        }

        // Throws ClassCastException when the holder's adView is not a NativeAdView.
        val adView = selectedHolder!!.adView as NativeAdView

        selectedHolder.mediaView?.let { adView.setMediaView(it as MediaView) }
        selectedHolder.headlineView?.let { tv ->
            tv.text = nativeAd.e()
            adView.setHeadlineView(tv)
        }
        selectedHolder.bodyView?.let { tv ->
            tv.text = nativeAd.c()
            adView.setBodyView(tv)
        }
        selectedHolder.iconView?.let { iv ->
            if (nativeAd.f() != null) {
                iv.visibility = View.VISIBLE
                val icon = nativeAd.f()
                if (icon != null) {
                    val dr = icon.E as Drawable?
                    if (dr != null) {
                        (iv as? ImageView)?.setImageDrawable(dr)
                    }
                }
                adView.setIconView(iv)
            } else {
                iv.visibility = View.GONE
            }
        }
        selectedHolder.callToActionView?.let { tv ->
            tv.text = nativeAd.d()
            adView.setCallToActionView(tv)
        }
        selectedHolder.adChoicesView?.let { ac ->
            adView.setAdChoicesView(ac as AdChoicesView)
        }
        selectedHolder.starRatingView?.let { tv ->
            val rating: String?
            if (nativeAd.g() != null && nativeAd.i() != null) {
                // Picks the text by which of g() and i() are non-null: both fill a two-argument
                // string resource, only g() is used as is, only i() fills a one-argument resource,
                // and neither falls back to b().
                rating = context.getString(2131952374, nativeAd.g(), nativeAd.i())
            } else if (nativeAd.g() != null) {
                rating = nativeAd.g()
            } else if (nativeAd.i() != null) {
                rating = context.getString(2131952379, nativeAd.i())
            } else {
                rating = nativeAd.b()
            }
            tv.text = rating
            adView.setStarRatingView(tv)
        }
        // Called after every asset view has been set on the NativeAdView.
        adView.setNativeAd(nativeAd)

        // Every render adds one more listener to the same root, each holding the ad shown at that
        // time.
        root.addOnAttachStateChangeListener(f_2(4).apply { e = nativeAd })
        target.setLoaded(true)
    }

    override fun destroy() {
        // Set first, so ads that arrive from a load still pending go to a() in the load listener
        // instead of being queued.
        destroyed = true
        val it: MutableIterator<NativeAd> = ads.iterator()
        while (it.hasNext()) {
            // Each queued ad goes through a() before the queue is cleared.
            it.next().a()
        }
        ads.clear()
    }
}
