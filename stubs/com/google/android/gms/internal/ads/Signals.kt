// Stand-ins for play-services-ads internals (obfuscated) merged into MultiTypeHolder: the future
// callback Kw, the settable DC/Qi, results zx and bo, overlay event Ut and the flag store D7_2.
package com.google.android.gms.internal.ads

import com.google.android.gms.ads.nonagon.signalgeneration.r_2

interface Kw {
    fun i(error: Throwable)
    fun zzb(result: Any?)
}

open class DC {
    /** Sets the result: nothing here reads it. */
    fun n1(result: Any?) {}
}

class Qi : DC()

class zx(message: String?, code: Int)

class bo(signal: r_2, code: Int)

class Ut(@JvmField val a: Int, @JvmField val b: String?)

object D7_2 {
    class Flag(name: String, val defaultValue: Any)

    @JvmField
    val Jb = Flag("gads:block_consent_overlay", false)
}
