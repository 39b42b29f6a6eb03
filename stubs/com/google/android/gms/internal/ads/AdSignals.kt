// Stand-ins for play-services-ads internals (obfuscated) that the ad-search web view task uses:
// L4_2 = the ad signals (b.b(ctx) = the signal string; d adds it to a url), M4_2 = their failure,
// S7_2.d = the search-url path flag. No signals exist here.
package com.google.android.gms.internal.ads

import android.content.Context
import android.net.Uri

class L4_2(@JvmField val b: Source) {
    fun interface Source {
        fun b(context: Context): String?
    }

    companion object {
        /** [url] with the signal string added as "ms"; unchanged when there is none. */
        fun d(url: Uri, signals: String?): Uri =
            if (signals.isNullOrEmpty()) url else url.buildUpon().appendQueryParameter("ms", signals).build()
    }
}

class M4_2(message: String?) : Exception(message)

object S7_2 {
    @JvmField
    val d = Flag("gads:afs:search_path", "search/ads")

    class Flag(name: String, private val defaultValue: Any) {
        fun n(): Any = defaultValue
    }
}
