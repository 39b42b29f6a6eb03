// Stand-in for com.adsource.lib.AdConfig: the settings of one ad source.
package com.adsource.lib

class AdConfig(
    val adUnitId: String? = null,
    val maxAds: Int = 1,
    val type: AdType = AdType.Native
)
