package com.code.app.safhelper

import android.app.Activity
import androidx.fragment.app.FragmentActivity

/**
 * Asks for access to the folder of [storagePath] and passes the outcome (the granted folder, or
 * "") on to [callback].
 */
class SafPermissionRequester(private val helper: SafHelper) {
    var callback: ((String) -> Any?)? = null
    var storagePath: String? = null

    fun requestPermission(activity: Activity, forceRequest: Boolean) {
        storagePath?.let { helper.setInitialDir(activity, it) }
        helper.requestAccess(activity as FragmentActivity, forceRequest) { path -> callback?.invoke(path) }
    }
}
