package com.google.android.gms.internal.measurement

import android.content.Context
import android.content.res.Resources
import app.di.DiComponent
import com.code.app.MainApplication

/** The app's DI accessor, under the name the shrinker gave it. */
object q1_2 {
    /** The app's component; null when the context is not this app's. */
    @JvmStatic
    fun h(context: Context): DiComponent? = (context.applicationContext as? MainApplication)?.diComp

    /** [dp] density-independent pixels as pixels of this screen. */
    @JvmStatic
    fun j(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()
}
