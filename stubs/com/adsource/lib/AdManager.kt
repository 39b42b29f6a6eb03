// Stand-in for the ad mediation library com.adsource.lib (AdManager), which no registry serves.
// No fill: no ad format loads or shows anything; the app's ad code still runs against it.
package com.adsource.lib

import adcontrol.AdController
import adcontrol.AppOpenAdController
import adconfig.AdsConsent
import ads.AdState
import ads.InterstitialAd
import android.content.Context
import app.tracking.ActivityTracker
import dagger.Lazy
import state.ViewState

/**
 * The host gives the application context, its ad-removal checker (handed back by
 * [getAdRemovalChecker] and [feedAdConfig]) and the check behind [isAdFree].
 */
open class AdManager(
    val context: Context,
    val adRemovalChecker: Lazy<*>,
    private val adFreeCheck: () -> Boolean
) {
    val adConfig = AdManagerConfig()
    val adListeners: MutableList<Any> = ArrayList()
    val loadedAds: MutableList<Any> = ArrayList()
    val callbacks: MutableList<Any> = ArrayList()
    var isInitialized = true
    var isEnabled = true
        private set
    var isAdsActive = false
        private set
    var isAutoShow = true
        private set

    private val adState = AdState()
    private val adControllers: MutableList<AdController> = ArrayList()
    private val appOpenController = AppOpenAdController()
    private val consent = AdsConsent()
    private val tracker by lazy { ActivityTracker(context.applicationContext as android.app.Application, this) }
    private val rewardedState by lazy { ViewState(getRewardedAd().get().loader) }
    private val formats = HashMap<String, AdUnit>()

    private fun unit(name: String, units: List<String>) =
        Lazy { formats.getOrPut(name) { AdUnit(AdPolicy(units, this), AdLoader()) } }

    fun getAppOpenAd(): Lazy<AdUnit> = unit("app_open", adConfig.appOpenUnits)
    fun getRewardedAd(): Lazy<AdUnit> = unit("rewarded", adConfig.rewardedUnits)
    fun getBannerAd(): Lazy<AdUnit> = unit("banner", adConfig.bannerUnits)
    fun getInterstitialAd(): Lazy<AdUnit> = unit("interstitial", adConfig.interstitialUnits)
    fun getSecondaryInterstitialAd(): Lazy<AdUnit> = unit("interstitial2", adConfig.interstitialUnits)
    fun getNativeAd(): Lazy<AdUnit> = unit("native", adConfig.nativeUnits)
    fun getAdControllers(): MutableList<AdController> = adControllers

    fun adState(): Lazy<AdState> = Lazy { adState }
    fun interstitial(): Lazy<InterstitialAd> = Lazy { InterstitialAd(getInterstitialAd().get()) }
    fun feedAdConfig(): Lazy<*> = adRemovalChecker
    fun getViewState(): Lazy<ViewState> = Lazy { rewardedState }
    fun rewardedAdUnit(): Lazy<ViewState> = Lazy { rewardedState }
    fun activityTrackerProvider(): Lazy<ActivityTracker> = Lazy { tracker }
    val appOpenManager: Lazy<AppOpenAdController> = Lazy { appOpenController }

    fun adsConsent(): Lazy<AdsConsent> = Lazy { consent }

    /** True while the host's checker lets ads show. */
    fun isAdFree(force: Boolean): Boolean = adFreeCheck()

    /** An ad can show only when one is loaded: with no fill, never. */
    fun canShow(force: Boolean): Boolean =
        isEnabled && !adState.isSuppressed && formats.values.any { it.loader.isLoaded() }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
        adState.isSuppressed = !enabled
    }

    fun setAdsActive(active: Boolean) { isAdsActive = active }
    fun setAutoShow(autoShow: Boolean) { isAutoShow = autoShow }
    fun setAutoShowEnabled(autoShow: Boolean) = setAutoShow(autoShow)
    fun resume() = setAdsActive(true)

    /** Shows the app-open ad if one is loaded and not skipped; with no fill nothing shows. */
    fun showAppOpenAd() {
        val ad = getAppOpenAd().get()
        if (appOpenController.skipNext) {
            appOpenController.skipNext = false
            return
        }
        if (isAutoShow && ad.loader.isLoaded()) ad.loader.show()
    }

    /** Native ad source callbacks ([AdSource] subclasses report here). */
    open fun onAdsRefreshed(source: AdSource) {}
    open fun onAdsLoaded(source: AdSource) { loadedAds.add(source) }
    open fun onError(source: AdSource, message: String?) {
        android.util.Log.w("AdManager", "ad source ${source.getConfig().adUnitId}: $message")
    }
}

/** The ad unit ids per format (none are configured in the stand-in). */
class AdManagerConfig {
    val appOpenUnits: MutableList<String> = ArrayList()
    val rewardedUnits: MutableList<String> = ArrayList()
    val bannerUnits: MutableList<String> = ArrayList()
    val interstitialUnits: MutableList<String> = ArrayList()
    val nativeUnits: MutableList<String> = ArrayList()
}

/** One ad format: when it may load ([policy]) and its loader. */
class AdUnit(val policy: AdPolicy, val loader: AdLoader)

class AdPolicy(private val units: List<String>, private val manager: AdManager) {
    /** A format loads only while the host's check lets ads show ([AdManager.isAdFree]). */
    fun isEnabled(): Boolean = manager.isEnabled && units.isNotEmpty() && manager.isAdFree(false)
}

/**
 * Loads one format. No fill: a load finds nothing, unless a test's own call to [makeAvailable]
 * puts an ad in place.
 */
class AdLoader {
    private var ad: Any? = null
    private val readyListeners = ArrayList<() -> Any?>()

    fun isLoaded(): Boolean = ad != null
    fun load(policy: AdPolicy) = load { }

    /** Answers at once whether an ad is loaded (there is no network to wait for). */
    fun load(onResult: (Boolean) -> Unit) = onResult(ad != null)

    /** Calls [listener] once an ad is loaded. */
    fun whenLoaded(listener: () -> Any?) {
        if (ad != null) listener() else readyListeners.add(listener)
    }

    fun show(): Boolean = (ad != null).also { ad = null }
    fun destroy() { ad = null; readyListeners.clear() }

    /** For tests: makes [loadedAd] the loaded ad and tells those waiting for one. */
    fun makeAvailable(loadedAd: Any) {
        ad = loadedAd
        val waiting = ArrayList(readyListeners)
        readyListeners.clear()
        waiting.forEach { it() }
    }
}
