/*
 * One holder shared by the engine's parts. listener returns the same object as mainListener, and
 * the copy-on-write list can be iterated while listeners are added or removed.
 */
package engine

import app.download.task.EventListener
import fetch.FetchListener
import java.util.concurrent.CopyOnWriteArrayList

/** Holds the engine's listeners; [mainListener] passes every event on to all of them. */
class ListenerCoordinator {
    @JvmField
    val listeners: MutableList<FetchListener> = CopyOnWriteArrayList()

    @JvmField
    val mainListener: EventListener = EventListener(this, 0)

    val listener: EventListener
        get() = mainListener
}
