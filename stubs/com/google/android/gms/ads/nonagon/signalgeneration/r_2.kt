// Stand-in for play-services-ads' generated signal (obfuscated r).
package com.google.android.gms.ads.nonagon.signalgeneration

class r_2(signal: String)
