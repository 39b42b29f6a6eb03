// Stand-in for play-services-base's RemoteCall (obfuscated n), not served: a call on a bound client.
package com.google.android.gms.common.api.internal

interface n_2 {
    fun accept(client: Any?, completion: Any?)
}
