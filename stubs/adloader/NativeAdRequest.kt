// Stand-in for the ad library's native-ad request of a placement (no fill: stays empty).
package adloader

import com.google.android.gms.internal.ads.xb

class NativeAdRequest(val placement: Placement) {
    val isDestroyed = false
    val loadedAds: MutableList<xb> = ArrayList()

    class Placement(val id: String)
}
