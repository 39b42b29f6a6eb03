package com.code.app.safhelper

import android.app.Activity
import android.content.Intent

/**
 * Receives the activity and permission results of the host activity before it handles them
 * itself. True means the result was consumed.
 */
interface ActivityResultHandler {
    fun handleResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean
}
