// Stand-in for Firebase Crashlytics (under the name the app uses): its start only logs; nothing is sent.
package app.crash

import android.util.Log

class CrashCollector {
    fun start() {
        Log.i("CrashCollector", "crash collection started (stand-in, nothing is sent)")
    }
}
