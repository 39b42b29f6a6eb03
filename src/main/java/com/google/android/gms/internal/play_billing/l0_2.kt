package com.google.android.gms.internal.play_billing

import android.os.Handler
import android.os.Looper

/** App helper that the shrinker placed in this package. */
object l0_2 {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Runs [block] on the main thread after [delayMillis]. */
    @JvmStatic
    fun i(delayMillis: Long, block: () -> Unit) {
        mainHandler.postDelayed(block, delayMillis)
    }
}
