// Stand-in for OneSignal's Google Play services upgrade prompt (obfuscated a_2, its click handler
// `a_2$b`.g): the positive button opens the store page of Google Play services.
package com.onesignal.notifications.internal.registration.impl

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Log

class a_2

class `a_2$b` {
    companion object {
        @JvmStatic
        fun g(registration: a_2, activity: Activity, dialog: DialogInterface, which: Int) {
            if (which != DialogInterface.BUTTON_POSITIVE) return
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")))
            } catch (e: ActivityNotFoundException) {
                Log.w("OneSignal", "no store app to update Google Play services", e)
            }
        }
    }
}
