// Stand-in for com.adsource.lib.AdType: the ad formats (NativeMedium and NativeExit have own layouts).
package com.adsource.lib

enum class AdType { Banner, Interstitial, NativeMedium, Native, NativeExit, Rewarded, AppOpen }
