package com.code.app.safhelper

import android.app.Activity
import android.content.pm.PackageManager

/** The system folder picker app, which some devices ship disabled. */
object DocumentsUi {
    const val PACKAGE = "com.android.documentsui"

    fun isAvailable(activity: Activity): Boolean =
        try {
            activity.packageManager.getApplicationInfo(PACKAGE, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
}
