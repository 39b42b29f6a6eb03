/*
 * Bridges a remote-config activation task to the app config reload.
 */
package app.startup

import com.code.app.MainApplication
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/** When a fetch or update made newer remote values active, the app config is read again. */
class AppTaskListener(private val application: MainApplication) : OnCompleteListener<Boolean> {
    override fun onComplete(task: Task<Boolean>) {
        // A failed task or a false result, meaning nothing changed, skips the reload; setUp runs
        // without a callback.
        if (task.isSuccessful && task.result == true) application.configHelper.setUp()
    }
}
