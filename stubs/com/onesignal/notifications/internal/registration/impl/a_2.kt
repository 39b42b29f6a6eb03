// Stand-in for OneSignal's Google Play services upgrade prompt (obfuscated a_2, its click handler
// `a_2$b`.g that DialogClickHandler's kind 2 calls). There is no push service here: the click does nothing.
package com.onesignal.notifications.internal.registration.impl

import android.app.Activity
import android.content.DialogInterface

class a_2

object `a_2$b` {
    fun g(registration: a_2, activity: Activity, dialog: DialogInterface, which: Int) {}
}
