package com.bumptech.glide

import android.os.Handler
import android.os.Looper

/** App helper that the shrinker placed in this package: the main thread's handler. */
object c_2 {
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun u(): Handler = mainHandler
}
