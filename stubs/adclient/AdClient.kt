// Stand-in for play-services-ads client internals (AdLoader.Builder and its remote delegate), under
// the names the app's native-ad source uses. No network: a built loader never loads an ad (no fill).
package adclient

import adloader.AdLoaderDelegate
import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.internal.ads.Ca_2
import com.google.android.gms.internal.ads.h9_2

class ClientRegistry private constructor() {
    val clientFactory = Any()

    companion object {
        @JvmField
        val instance = ClientRegistry()
    }
}

class AdLoaderBuilderCall(val factory: Any, val context: Context, val adUnitId: String, val adapter: Ca_2) {
    fun execute(context: Context, remote: Boolean): Any = AdLoaderBuilderDelegate(adUnitId)
}

class AdLoaderBuilderDelegate(val adUnitId: String) {
    var nativeAdListener: h9_2? = null
        private set
    var adListener: AdListenerWrapper? = null
        private set

    fun setNativeAdListener(listener: h9_2) { nativeAdListener = listener }
    fun setAdListener(listener: AdListenerWrapper) { adListener = listener }
    fun buildLoader(): AdLoaderDelegate = EmptyAdLoaderDelegate(EmptyAdLoaderBuilder())
}

class AdListenerWrapper(val listener: AdListener)

class EmptyAdLoaderBuilder

/** A loader that is never loading and finds no ads. */
class EmptyAdLoaderDelegate(val builder: EmptyAdLoaderBuilder) : AdLoaderDelegate {
    override fun isLoading(): Boolean = false
    override fun loadAds(request: Any, count: Int) {}
}

class AdRequestDataBuilder {
    val extras = HashMap<String, String>()
}

class AdRequestData(val builder: AdRequestDataBuilder)

object RequestParcels {
    @JvmStatic
    fun create(context: Context, data: AdRequestData): Any = data
}
