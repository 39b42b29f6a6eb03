// Stand-in for the ad library's app-open tracker (app.tracking.ActivityTracker): it follows the
// current activity and shows the app-open ad when the app comes to the foreground (no fill: none).
package app.tracking

import android.app.Activity
import android.app.Application
import com.adsource.lib.AdManager
import java.lang.ref.WeakReference

class ActivityTracker(val application: Application, val adManager: AdManager) {
    /** Told of each foreground return (the host sets it). */
    var listener: Any? = null
    var currentActivity: WeakReference<Activity>? = null

    fun onActivityActive(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    fun onActivityGone(activity: Activity) {
        if (currentActivity?.get() === activity) currentActivity = null
    }

    fun onForeground() {
        if (currentActivity?.get() != null) adManager.showAppOpenAd()
    }
}
