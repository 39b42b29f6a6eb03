// Stand-in for datatransport's runtime (TransportRuntime): there is no backend; a scheduled event
// is transformed, logged and reported as scheduled.
package runtime

import android.util.Log
import transform.Transformer
import transport.Encoding
import transport.Event
import transport.Transport
import transport.TransportFactory
import transport.TransportScheduleCallback

class TransportRuntimeFactory : TransportFactory {
    override fun getTransport(name: String, encoding: Encoding, transformer: Transformer): Transport =
        object : Transport {
            override fun schedule(event: Event, callback: TransportScheduleCallback) {
                val error = try {
                    val bytes = transformer.apply(event.payload) as? ByteArray
                    Log.d("TransportRuntime", "$name/${encoding.name}: ${bytes?.size ?: 0} bytes (not sent)")
                    null
                } catch (e: Exception) {
                    e
                }
                callback.onSchedule(error)
            }
        }
}
