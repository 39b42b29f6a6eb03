// Stand-in for Firebase's datatransport API (TransportFactory, Transport, Event, Encoding, Priority).
package transport

import transform.Transformer

interface TransportFactory {
    fun getTransport(name: String, encoding: Encoding, transformer: Transformer): Transport
}

interface Transport {
    fun schedule(event: Event, callback: TransportScheduleCallback)
}

fun interface TransportScheduleCallback {
    fun onSchedule(error: Exception?)
}

class Encoding(val name: String)

/**
 * Keeps only the payload, unlike datatransport's Event, which also returns its code and priority.
 */
class Event(code: Int?, val payload: Any, priority: Priority)

enum class Priority { DEFAULT }
