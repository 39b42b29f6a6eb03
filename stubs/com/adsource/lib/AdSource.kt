// Stand-in for com.adsource.lib.AdSource, the ad library's base of one ad network source.
package com.adsource.lib

abstract class AdSource {
    private val eventListeners = ArrayList<(Int, Int) -> Unit>()

    abstract fun getConfig(): AdConfig
    abstract fun isReady(): Boolean
    abstract fun loadAds()
    abstract fun renderAd(target: Any, params: AdRenderOptions, userTag: HashMap<Any, Any>)
    abstract fun destroy()

    fun addEventListener(listener: (Int, Int) -> Unit) { eventListeners.add(listener) }

    /** Passes an ad event (e.g. 2 = reward earned, with its amount) to the listeners. */
    fun notifyEvent(event: Int, value: Int) {
        eventListeners.forEach { it(event, value) }
    }
}
