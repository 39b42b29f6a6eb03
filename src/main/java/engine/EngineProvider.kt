/*
 * Keeps one engine per namespace, guarded by lock. An open engine is reused only when the Context
 * is the very same instance. Otherwise any old engine is closed, and a new one built from the
 * given configuration takes its place.
 */
package engine

import app.download.task.EventDispatcher

/** Hands out the engine of a namespace: the open one, or a new one when it was closed. */
object EngineProvider {
    @JvmField
    val lock = Any()

    private val instances = HashMap<String, EventDispatcher>()

    @JvmStatic
    fun getInstance(configuration: EngineConfiguration): EventDispatcher = synchronized(lock) {
        val current = instances[configuration.namespace]
        if (current != null && !current.closed && current.configuration.context === configuration.context) {
            current
        } else {
            // The engine of an earlier Application (a new run in the same process) stops first.
            current?.close()
            EventDispatcher(configuration).also { instances[configuration.namespace] = it }
        }
    }
}
