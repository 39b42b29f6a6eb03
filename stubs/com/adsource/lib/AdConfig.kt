// Stand-in for com.adsource.lib.AdConfig: the settings of one ad source.
package com.adsource.lib

class AdConfig(
    var adUnitId: String? = null,
    var maxAds: Int = 1,
    var type: AdType = AdType.Native
)
