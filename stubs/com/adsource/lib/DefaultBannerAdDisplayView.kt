// Stand-in for com.adsource.lib.DefaultBannerAdDisplayView: the banner slot. No fill: it stays empty.
package com.adsource.lib

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class DefaultBannerAdDisplayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    var adManager: AdManager? = null
        private set
    var adListener: Any? = null

    /** Joins the manager and shows its banner if one is loaded (never, with no fill). */
    fun attach(manager: AdManager) {
        adManager = manager
        adListener?.let { if (!manager.adListeners.contains(it)) manager.adListeners.add(it) }
        setAdVisible(manager.getBannerAd().get().loader.isLoaded())
    }

    fun setAdVisible(visible: Boolean) {
        visibility = if (visible && childCount > 0) View.VISIBLE else View.GONE
    }
}
