/*
 * Listens for the installation id. On success the id is stored on the application's reward
 * coordinator and logged at debug level. On failure only a warning with the task's exception is
 * logged and the stored id is left as it was.
 */
package app.callbacks

import app.logging.CrashReporter
import com.code.app.MainApplication
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/** Receives the installation id at start-up, hands it to the reward events and logs it. */
class TaskCallback(private val application: MainApplication) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        // task.result is read only after isSuccessful, because getResult throws on a failed task.
        if (task.isSuccessful) {
            application.rewardCoordinator.installationId = task.result
            CrashReporter.instance.logDebug("Installation id", task.result)
        } else CrashReporter.instance.logWarning("Installation id unavailable", task.exception)
    }
}
