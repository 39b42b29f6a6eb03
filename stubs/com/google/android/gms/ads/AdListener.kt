// Stand-in for play-services-ads com.google.android.gms.ads.AdListener (not served). No fill.
package com.google.android.gms.ads

abstract class AdListener {
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
