// Stand-in for play-services-ads' ad-load callback and request key (merged into MultiTypeHolder).
package app.adload

interface AdLoadListener {
    fun onAdLoaded()
}

class AdRequestKey(val key: Any)
