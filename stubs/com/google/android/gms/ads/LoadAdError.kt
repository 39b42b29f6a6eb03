// Stand-in for play-services-ads LoadAdError.
package com.google.android.gms.ads

class LoadAdError(val code: Int, val message: String)
