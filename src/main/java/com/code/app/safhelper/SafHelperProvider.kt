package com.code.app.safhelper

import android.app.Activity
import android.content.Context

/**
 * Hands out the storage helper. The helper of the current access request is kept as
 * [SafHelper.session] so the main activity can release it.
 */
class SafHelperProvider {
    companion object {
        /** A fresh helper for a new access request. */
        fun create(activity: Activity): SafHelper =
            SafFileHelper(activity.applicationContext).also { SafHelper.session = SafSession(it) }

        /** The helper in use, or a new one when there is none. */
        fun get(context: Context): SafFileHelper =
            SafHelper.session?.delegate as? SafFileHelper
                ?: SafFileHelper(context.applicationContext).also { SafHelper.session = SafSession(it) }
    }
}

typealias StorageHelperProvider = SafHelperProvider

typealias SafStorageHelper = SafFileHelper
