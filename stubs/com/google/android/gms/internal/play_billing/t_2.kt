// Stand-in for the billing client's obfuscated helper (zzb): a result from an activity's intent
// and its warning log.
package com.google.android.gms.internal.play_billing

import android.content.Intent
import android.util.Log

object t_2 {
    /** The billing result in [intent]'s extras ("RESPONSE_CODE"); 6 (error) when there is none. */
    @JvmStatic
    fun e(tag: String, intent: Intent?): Result {
        val extras = intent?.extras
        if (extras == null) {
            h(tag, "Got null intent!")
            return Result(6)
        }
        return Result(extras.getInt("RESPONSE_CODE", 6))
    }

    @JvmStatic
    fun h(tag: String, message: String) {
        Log.w(tag, message)
    }

    class Result(@JvmField val a: Int)
}
