// Stand-in for play-services-ads NativeAdView: the frame that holds a native ad's asset views.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val assets = HashMap<String, View>()
    var nativeAd: NativeAd? = null
        private set

    fun setMediaView(view: MediaView) { assets["media"] = view }
    fun setHeadlineView(view: View) { assets["headline"] = view }
    fun setBodyView(view: View) { assets["body"] = view }
    fun setIconView(view: View) { assets["icon"] = view }
    fun setCallToActionView(view: View) { assets["call_to_action"] = view }
    fun setAdChoicesView(view: AdChoicesView) { assets["ad_choices"] = view }
    fun setStarRatingView(view: View) { assets["star_rating"] = view }
    fun setNativeAd(ad: NativeAd) { nativeAd = ad }
}
