// Stand-in for datatransport's TransportContext.
package transportctx

/**
 * Keeps neither argument, unlike TransportContext, which returns its backend name and priority.
 */
class EventContext(backendName: String, priority: Int)
