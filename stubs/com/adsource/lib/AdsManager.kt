// Stand-in for com.adsource.lib.AdsManager: the native ad sources that render into list rows.
package com.adsource.lib

import nativedisplay.NativeAdDisplay

class AdsManager(adManager: AdManager) {
    val sources: MutableList<AdSource> = ArrayList()

    /** Renders into [display] from the first ready source; with no fill the row stays empty. */
    fun render(display: NativeAdDisplay) {
        val source = sources.firstOrNull { it.isReady() }
        if (source == null) {
            sources.forEach { it.loadAds() }
            display.setLoaded(false)
            return
        }
        source.renderAd(display, AdRenderOptions(), HashMap())
    }
}
