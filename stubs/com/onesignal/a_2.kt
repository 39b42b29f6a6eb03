// Stand-in for the OneSignal SDK (not served), under the obfuscated names the app uses:
// a_2 = the OneSignal entry (initWithContext), d_2.a = the lazy that holds it. Accepts init and logs.
package com.onesignal

import android.content.Context
import android.util.Log

class a_2 {
    fun initWithContext(context: Context, appId: String): Boolean {
        Log.i("OneSignal", "initWithContext(${context.packageName}, $appId): no push service here")
        return true
    }
}

object d_2 {
    @JvmField
    val a: Lazy<Any> = lazy { a_2() }
}
