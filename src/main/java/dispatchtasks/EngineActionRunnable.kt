/*
 * Adds or removes a listener in the dispatcher's list. The contains check stops a listener from
 * being registered twice, so it receives each event only once.
 */
package dispatchtasks

import app.download.task.EventDispatcher
import fetch.FetchListener

/** Kind 2 adds [listener] to the engine's listeners; any other kind removes it. */
class EngineActionRunnable(private val kind: Int, private val dispatcher: EventDispatcher, private val listener: FetchListener) : Runnable {
    override fun run() {
        val listeners = dispatcher.listenerHolder.listeners
        if (kind == 2) {
            if (!listeners.contains(listener)) listeners.add(listener)
        } else {
            listeners.remove(listener)
        }
    }
}
