// Stand-in for play-services-ads' flag store (zzba): every flag reads its default.
package app.adconfig

class AdConfig private constructor() {
    val flags = Flags()

    class Flags {
        /** A flag's value; the stand-in has only the defaults (false). */
        fun read(flag: Any?): Any? = (flag as? com.google.android.gms.internal.ads.D7_2.Flag)?.defaultValue ?: false
    }

    companion object {
        @JvmField
        val instance = AdConfig()
    }
}
