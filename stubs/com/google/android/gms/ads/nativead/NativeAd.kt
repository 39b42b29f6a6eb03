// Stand-in for play-services-ads NativeAd, with the obfuscated member names the app calls:
// a() destroy, b() advertiser, c() body, d() call to action, e() headline, f() icon, g() store, i() price.
package com.google.android.gms.ads.nativead

import android.graphics.drawable.Drawable

abstract class NativeAd {
    abstract fun a()
    abstract fun b(): String?
    abstract fun c(): String?
    abstract fun d(): String?
    abstract fun e(): String?
    abstract fun f(): Image?
    abstract fun g(): String?
    abstract fun i(): String?

    /** An ad image; [E] is its drawable. */
    class Image(@JvmField val E: Drawable?)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
