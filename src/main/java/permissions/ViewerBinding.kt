/*
 * Used as a chain: request stores the permission and returns the same object, so onGranted can
 * follow it. onGranted then either runs the action or asks the host activity for the permission.
 */
package permissions

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Runs an action that needs a runtime permission of [host]: at once when the permission is held
 * (or not needed on this Android version), otherwise the permission is asked for and the user
 * repeats the action once it is granted.
 */
class ViewerBinding {
    var host: Activity? = null
    private var permission: String? = null

    fun request(permission: String): ViewerBinding {
        this.permission = permission
        return this
    }

    fun onGranted(action: () -> Any?) {
        // With no host, or with no permission requested yet, nothing happens.
        val activity = host ?: return
        val wanted = permission ?: return
        // WRITE_EXTERNAL_STORAGE counts as needed only below API 29. From API 29 the action runs
        // with no check and no request.
        val needed = wanted != "android.permission.WRITE_EXTERNAL_STORAGE" || Build.VERSION.SDK_INT < 29
        if (!needed || ContextCompat.checkSelfPermission(activity, wanted) == PackageManager.PERMISSION_GRANTED) {
            action()
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(wanted), REQUEST_CODE)
        }
    }

    private companion object {
        /**
         * The request code that the host's onRequestPermissionsResult receives for these requests.
         */
        const val REQUEST_CODE = 4100
    }
}
