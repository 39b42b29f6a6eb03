// Stand-in for the OneSignal SDK (not served): its entry object, initWithContext. Accepts init and logs.
package com.onesignal

import android.content.Context
import android.util.Log

object OneSignal {
    /**
     * Only logs; the real call starts the SDK.
     */
    fun initWithContext(context: Context, appId: String) {
        Log.i("OneSignal", "initWithContext(${context.packageName}, $appId): no push service here")
    }
}
