// Stand-in for play-services-ads' obfuscated video ad view (Vc): G = its player controller,
// E = its progress listeners.
package com.google.android.gms.internal.ads

import java.util.concurrent.ConcurrentLinkedQueue

class Vc(@JvmField var G: Any?) {
    @JvmField
    val E = ConcurrentLinkedQueue<Any?>()
}
