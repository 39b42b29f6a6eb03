// Stand-in for play-services-ads' native-ad loaded listener (obfuscated), not served.
package nativeads

import com.google.android.gms.internal.ads.xb

interface NativeAdLoadedListener {
    fun onNativeAdLoaded(ad: xb)
}
