// Stand-in for the ad library's adcontrol.AppOpenAdController and its per-activity AdController.
package adcontrol

import android.app.Activity

class AppOpenAdController {
    /** Skips the next app-open ad (set before leaving for a system screen). */
    var skipNext = false
    var pauseExternalActivity = false
}

interface AdController {
    fun destroy(activity: Activity)
}
