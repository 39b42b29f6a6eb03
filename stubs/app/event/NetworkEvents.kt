// Stand-in for a library's network-event reporting (merged into MultiTypeHolder).
package app.event

interface EventSink {
    fun logEvent(source: String?, status: Int, error: Throwable?, response: ByteArray?, headers: Map<String, String>?)
}

fun interface NetworkEventHandler {
    fun handleEvent(source: String?, status: Int, error: Throwable?, response: ByteArray?, headers: Map<String, String>?)
}
