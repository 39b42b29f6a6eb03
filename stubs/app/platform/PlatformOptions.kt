// Stand-in for Firebase core's FirebaseOptions (under the name the app uses).
package app.platform

import android.content.Context

class PlatformOptions(val applicationId: String, val projectId: String?) {
    companion object {
        /** Options for the app: its package name stands for the application id (no google-services here). */
        @JvmStatic
        fun fromResource(context: Context): PlatformOptions? = PlatformOptions(context.packageName, null)
    }
}
