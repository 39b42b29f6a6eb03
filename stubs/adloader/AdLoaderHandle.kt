// Stand-in for play-services-ads AdLoader (the handle on a remote loader delegate).
package adloader

import android.content.Context

interface AdLoaderDelegate {
    fun isLoading(): Boolean
    fun loadAds(request: Any, count: Int)
}

class AdLoaderHandle(val context: Context, val delegate: AdLoaderDelegate)
