// Stand-in for play-services-cast internals (obfuscated zzcq: seek bar listener; zzf: the cast
// analytics of a context), not served. No cast session exists here.
package com.google.android.gms.internal.cast

import android.content.Context
import android.os.Bundle
import android.util.Log

interface zzcq {
    fun zza(seeking: Boolean)
    fun zzb(position: Int)
}

class zzf private constructor(context: Context) {
    fun zzc(config: Bundle?) {
        Log.d("CastContext", "analytics config ${config?.keySet() ?: "none"} (no cast here)")
    }

    companion object {
        fun zza(context: Context, options: Any?, router: Any?, logger: Any?, tracker: Any?): zzf = zzf(context)
    }
}
