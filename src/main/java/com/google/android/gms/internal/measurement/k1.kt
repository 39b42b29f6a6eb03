package com.google.android.gms.internal.measurement

import android.content.Context
import android.content.pm.PackageManager
import enums.DownloadError

/** App helper that the shrinker placed in this package. */
object k1 {
    /** The download error that [message] names (see [DownloadError.fromMessage]). */
    @JvmStatic
    fun f(message: String?): DownloadError = DownloadError.fromMessage(message)

    /** True when one of the apps named by [packageNames] is installed. */
    @JvmStatic
    fun i(context: Context, packageNames: List<String>?): Boolean {
        val packageManager = context.packageManager
        return packageNames.orEmpty().any { name ->
            try {
                packageManager.getPackageInfo(name, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
}
