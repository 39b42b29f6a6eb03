/*
 * A Runnable that, for kind 3, resets the queue's back-off.
 */
package fetch

import app.download.task.EventDispatcher

/** Engine-thread task of the client; kind 3 wakes the queue so waiting downloads are tried now. */
class FetchClientTask(private val fetch: EventDispatcher, private val kind: Int) : Runnable {
    override fun run() {
        // Other kinds do nothing, and a closed dispatcher is never signalled.
        if (kind == 3 && !fetch.closed) fetch.processor.sendBackOffResetSignal()
    }
}
