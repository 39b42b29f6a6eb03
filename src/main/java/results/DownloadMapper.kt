/*
 * Logs how many downloads an engine call affected, named by kind.
 */
package results

import app.util.Action
import timber.log.Timber

/**
 * Result callback of the manager's engine calls: 0 enqueue, 1 resume, 2 remove, 3 delete, 4 pause. The
 * state changes themselves reach the observers through the engine listener; this logs the outcome.
 */
class DownloadMapper(private val kind: Int) : Action {
    override fun call(result: Any?) {
        // A result that isn't a List counts as 0 downloads.
        val count = (result as? List<*>)?.size ?: 0
        val action = when (kind) {
            0 -> "queued"
            1 -> "resumed"
            2 -> "removed"
            3 -> "deleted"
            4 -> "paused"
            else -> "changed"
        }
        Timber.d("%d download(s) %s", count, action)
    }
}
