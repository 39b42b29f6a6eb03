// Stand-in for Google-IAP's restore coroutine (obfuscated e): queries the owned purchases again
// and ends once the listeners have heard of each one.
package com.limurse.iap

import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine

class e_2(private val service: f_2, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = suspendCancellableCoroutine { done -> service.restore { done.resume(Unit) } }
}
