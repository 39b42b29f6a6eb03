// Stand-in for play-services-ads LoadAdError.
package com.google.android.gms.ads

class LoadAdError(code: Int, val message: String)
