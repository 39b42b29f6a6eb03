// Stand-in for play-services-base's RemoteCall, not served: a call on a bound client.
package com.google.android.gms.common.api.internal

interface RemoteCall {
    fun accept(client: Any?, completion: Any?)
}
