// Stand-in for play-services-ads AdRequest.Builder.
package adrequest

import adclient.AdRequestDataBuilder

class AdRequestBuilder(kind: Int) {
    val dataBuilder: Any = AdRequestDataBuilder()
}
