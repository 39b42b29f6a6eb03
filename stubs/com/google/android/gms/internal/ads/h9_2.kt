// Stand-in for play-services-ads' obfuscated wrapper of an OnNativeAdLoadedListener (h9).
package com.google.android.gms.internal.ads

import com.google.android.gms.ads.nativead.NativeAd

class h9_2(listener: NativeAd.OnNativeAdLoadedListener, kind: Int)
