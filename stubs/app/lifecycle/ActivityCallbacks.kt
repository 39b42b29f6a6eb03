// Stand-in for the ad library's activity callbacks of the app-open tracker.
package app.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.tracking.ActivityTracker

class ActivityCallbacks(private val tracker: ActivityTracker, kind: Int) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) = tracker.onActivityActive(activity)
    override fun onActivityResumed(activity: Activity) = tracker.onActivityActive(activity)
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) = tracker.onActivityGone(activity)
}
