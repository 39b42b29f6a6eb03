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

class AdLoaderBuilderCall(factory: Any, context: Context, adUnitId: String, adapter: Ca_2) {
    fun execute(context: Context, remote: Boolean): Any = AdLoaderBuilderDelegate()
}

/** No ad ever loads, so the listeners it is given are never called. */
class AdLoaderBuilderDelegate {
    fun setNativeAdListener(listener: h9_2) {}
    fun setAdListener(listener: AdListenerWrapper) {}
    fun buildLoader(): AdLoaderDelegate = EmptyAdLoaderDelegate(EmptyAdLoaderBuilder())
}

class AdListenerWrapper(listener: AdListener)

class EmptyAdLoaderBuilder

/** A loader that is never loading and finds no ads. */
class EmptyAdLoaderDelegate(builder: EmptyAdLoaderBuilder) : AdLoaderDelegate {
    override fun isLoading(): Boolean = false
    override fun loadAds(request: Any, count: Int) {}
}

class AdRequestDataBuilder

class AdRequestData(builder: AdRequestDataBuilder)

object RequestParcels {
    @JvmStatic
    fun create(context: Context, data: AdRequestData): Any = data
}
