// Stand-in for play-services-ads' obfuscated reward item (Lt, whose e is the remote item uc) and
// native ad (xb, a() = destroy). Not served; no ad is ever loaded here.
package com.google.android.gms.internal.ads

import android.os.RemoteException

class Lt(@JvmField val e: Any?)

interface uc {
    @Throws(RemoteException::class)
    fun zze(): Int
}

interface xb {
    fun a()
}
