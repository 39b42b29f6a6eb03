// Stand-in for Firebase Crashlytics (under the name the app uses): accepts reports and logs them.
package app.crash

import android.util.Log

class CrashCollector {
    var isStarted = false
        private set

    fun start() {
        isStarted = true
        Log.i(TAG, "crash collection started (stand-in, nothing is sent)")
    }

    fun log(message: String) { Log.d(TAG, message) }

    companion object {
        private const val TAG = "CrashCollector"
    }
}
