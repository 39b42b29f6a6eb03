// Stand-in for Google-IAP's restore coroutine (obfuscated e): queries the owned purchases again.
package com.limurse.iap

import kotlinx.coroutines.CoroutineScope

class e_2(private val service: f_2, continuation: Any?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = service.restore()
}
