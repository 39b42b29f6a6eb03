/*
 * Runs a callback on the activity's UI thread: immediately when already on that thread, otherwise
 * posted to it.
 */
package uithread

import android.app.Activity

/** Runs [callback] with the activity on its UI thread; [tag] is unused by the app's callers. */
object UiThreadHelper {
    fun dispatch(activity: Activity, tag: Any?, callback: (Any?) -> Any?) {
        activity.runOnUiThread { callback(activity) }
    }
}
