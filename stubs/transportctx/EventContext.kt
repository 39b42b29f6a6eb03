// Stand-in for datatransport's TransportContext.
package transportctx

class EventContext(val backendName: String, val priority: Int)
