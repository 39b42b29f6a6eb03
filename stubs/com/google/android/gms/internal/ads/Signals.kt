// Stand-ins for play-services-ads internals (obfuscated) merged into MultiTypeHolder: the future
// callback Kw, the settable DC/Qi, results zx and bo, overlay event Ut and the flag store D7_2.
package com.google.android.gms.internal.ads

import com.google.android.gms.ads.nonagon.signalgeneration.r_2

interface Kw {
    fun i(error: Throwable)
    fun zzb(result: Any?)
}

open class DC {
    var value: Any? = null
        private set

    fun n1(result: Any?) { value = result }
}

class Qi : DC()

class zx(val message: String?, val code: Int)

class bo(signal: r_2, code: Int)

class Ut(@JvmField val a: Int, @JvmField val b: String?)

object D7_2 {
    class Flag(val name: String, val defaultValue: Any)

    @JvmField
    val Jb = Flag("gads:block_consent_overlay", false)
}
