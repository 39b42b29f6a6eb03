/*
 * Chains activation onto a remote-config fetch task.
 */
package app.remoteconfig

import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task

/** Activates the fetched remote config; the task answers whether newer values became active. */
class ActivateContinuation(private val settings: RemoteSettings) : SuccessContinuation<Void?, Boolean> {
    /**
     * A SuccessContinuation only runs when the fetch succeeded; a failed fetch passes its failure
     * on without activating.
     */
    override fun then(unused: Void?): Task<Boolean> = settings.activate()
}
