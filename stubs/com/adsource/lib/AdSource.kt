// Stand-in for com.adsource.lib.AdSource, the ad library's base of one ad network source.
package com.adsource.lib

abstract class AdSource {
    abstract fun getConfig(): AdConfig
    abstract fun isReady(): Boolean
    abstract fun loadAds()
    abstract fun renderAd(target: Any, params: AdRenderOptions, userTag: HashMap<Any, Any>)
    abstract fun destroy()

    /** Passes an ad event (e.g. 2 = reward earned, with its amount) to the library: no listener here. */
    fun notifyEvent(event: Int, value: Int) {}
}
