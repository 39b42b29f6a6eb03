// Stand-in for Firebase core's FirebaseOptions (under the name the app uses).
package app.platform

import android.content.Context

class PlatformOptions {
    /**
     * Never null here, unlike Firebase.
     */
    companion object {
        /** Options for the app (no google-services file here). */
        fun fromResource(context: Context): PlatformOptions? = PlatformOptions()
    }
}
