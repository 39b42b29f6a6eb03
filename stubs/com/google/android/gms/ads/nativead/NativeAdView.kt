// Stand-in for play-services-ads NativeAdView: the frame that holds a native ad's asset views.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    // The real view registers the ad and its asset views for click and impression tracking; none here.
    fun setMediaView(view: MediaView) {}
    fun setHeadlineView(view: View) {}
    fun setBodyView(view: View) {}
    fun setIconView(view: View) {}
    fun setCallToActionView(view: View) {}
    fun setAdChoicesView(view: AdChoicesView) {}
    fun setStarRatingView(view: View) {}
    fun setNativeAd(ad: NativeAd) {}
}
