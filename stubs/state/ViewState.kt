// Stand-in for the ad library's state.ViewState: the state of the rewarded ad unit.
// A rewarded ad reports "not loaded" unless a test's own call to AdLoader.makeAvailable gives one.
package state

import android.app.Activity
import com.adsource.lib.AdLoader
import handler.RewardedAdCallback

class ViewState(loader: AdLoader, val adUnitId: String = "rewarded") {
    val source = Source(loader)
    @JvmField val status = Status()

    inner class Status {
        fun isReady(): Boolean = source.isLoaded()
    }

    /** Calls [listener] once the ad is ready. */
    fun addListener(listener: () -> Any?) = source.loader.whenLoaded(listener)

    /** Loads the ad; [callback] gets whether one is loaded. */
    fun load(callback: (Boolean) -> Unit) = source.loader.load(callback)

    class Source(val loader: AdLoader) {
        fun isLoaded(): Boolean = loader.isLoaded()
        fun getAd(unitId: String): RewardedAd? =
            if (loader.isLoaded()) RewardedAd(loader, AdInfo(unitId)) else null
    }

    class AdInfo(val unitId: String)

    class RewardedAd(private val loader: AdLoader, private val info: AdInfo) {
        fun adInfo(): AdInfo = info

        /** Shows the ad; the stand-in grants the reward at once and closes. */
        fun show(activity: Activity, callback: RewardedAdCallback, extras: Any?) {
            if (loader.show()) callback.listener.onUserEarnedReward()
        }
    }
}
