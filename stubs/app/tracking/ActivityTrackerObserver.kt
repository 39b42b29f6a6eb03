// Stand-in for the ad library's process lifecycle observer of the app-open tracker.
package app.tracking

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class ActivityTrackerObserver(private val tracker: ActivityTracker) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) = tracker.onForeground()
}
